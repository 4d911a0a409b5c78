/*
 * Checks how network hosts are classified. A real ServerSocket with port 554 on a loopback address
 * is found by the background scan and saved as a camera. judge() is then checked against port
 * lists, host names, phone and gateway flags, and maker strings. The override removes background
 * location, so the background scan leaves Bluetooth out.
 */
package com.zenvilix.zoe

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanScannerTest : HostTest() {
    // No background location: the background scan leaves Bluetooth out.
    override fun hostText() = super.hostText().replace("ACCESS_BACKGROUND_LOCATION,", "")

    @Test
    fun theBackgroundScanSavesAHostWithAnRtspPortAsACamera() {
        // The socket stays open only inside use, so the scan must run within it. It goes through
        // offMain because the scan blocks.
        ServerSocket(554, 5, InetAddress.getByName("127.0.0.77")).use {
            offMain { runBlocking { ScanWorker.scan(app) } }
        }
        val cam = ScanStore.load(app)!!.findings.single { "Address 127.0.0.77" in it.details }
        assertEquals(Source.NETWORK, cam.source)
        assertEquals(Category.CAMERA, cam.category)
        assertTrue(cam.reasons.toString(), cam.reasons.any { it.startsWith("port 554 answered") })
    }

    /**
     * Wraps LanScanner.judge with a fixed address and keeps only the category from the returned
     * pair.
     */
    private fun judge(ports: List<Int>, name: String? = null, phone: Boolean = false, gateway: Boolean = false, maker: String? = null) =
        LanScanner.judge(LanScanner.Host("127.0.0.9", ports, name), phone, gateway, maker).first

    @Test
    fun categoryRules() {
        // A gateway with port 80 is a router, and the phone flag turns even 554 into OTHER. Port
        // 37777 is a camera even on a gateway, and a name alone makes port 80 a camera. Maker
        // strings give MIC or OTHER, and a bare 8080 stays UNKNOWN.
        assertEquals(Category.ROUTER, judge(listOf(80), gateway = true))
        assertEquals(Category.OTHER, judge(listOf(80, 554), phone = true))
        assertEquals(Category.CAMERA, judge(listOf(37777), gateway = true))
        assertEquals(Category.CAMERA, judge(listOf(80), name = "frontdoor-reolink.lan"))
        assertEquals(Category.MIC, judge(listOf(8080), maker = "Sonos, Inc."))
        assertEquals(Category.OTHER, judge(listOf(22), maker = "Raspberry Pi Trading Ltd"))
        assertEquals(Category.UNKNOWN, judge(listOf(8080)))
    }
}
