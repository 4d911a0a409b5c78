/*
 * Tests each scanner against the default host plus one extra open network. It covers Bluetooth
 * classification and the trackers-only pass, and tracker advert rules fed raw maps. It also covers
 * Wi-Fi marking of hidden networks and open twins, the phone app check, and the warning raised
 * from stored tracker sightings.
 */
package com.zenvilix.zoe

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannersTest : HostTest() {
    // An open copy of the home network joins the air.
    override fun hostText() = super.hostText() + "network: HomeNet | 6a:77:01:22:33:99 | -40 | 2437 | [ESS]\n"

    @Test
    fun theBluetoothSweepClassifiesTrackersAndADeviceByItsClass() {
        // Collects scanner errors; no assertion reads it.
        val errs = mutableListOf<String>()
        val heard = onMain { BtScanner(app, errs).scan() }
        // The default host holds two tracker families, one of which carries the away-from-owner
        // detail. A third device becomes CAMERA through its Bluetooth class.
        assertEquals(setOf("Tile tracker", "Apple AirTag"), heard.filter { it.category == Category.TRACKER }.map { it.title }.toSet())
        assertTrue(heard.single { it.title == "Apple AirTag" }.details.contains("Away from its owner"))
        val monitor = heard.single { it.title == "Nursery Baby Monitor" }
        assertEquals(Category.CAMERA, monitor.category)
        assertTrue(monitor.reasons.contains("says it is a video camera"))
        // The tracker pass keeps only the trackers.
        assertEquals(2, onMain { BtScanner(app, errs).scanTrackers() }.size)
    }

    @Test
    fun trackerAdvertRules() {
        fun uuid(s: String) = "0000$s-0000-1000-8000-00805f9b34fb"
        // Builds manufacturer data keyed 0x004C with a fixed two-byte prefix, so only the status
        // byte varies. One status gives a Hit flagged true, another gives a different family, and
        // 0x00 gives null. For service data under a base-form UUID, the first byte decides between
        // hit and null. A listed service UUID alone is enough for a family.
        fun apple(status: Int) = Trackers.detect(mapOf(0x004C to byteArrayOf(0x12, 0x19, status.toByte())), emptyMap(), emptySet())
        assertEquals(Trackers.Hit("Apple AirTag", true), apple(0x14))
        assertEquals("Apple Find My tracker", apple(0x20)?.family)
        assertNull(apple(0x00))
        assertEquals(Trackers.Hit("Google Find Hub tracker", true),
            Trackers.detect(emptyMap(), mapOf(uuid("feaa") to byteArrayOf(0x41)), emptySet()))
        assertNull(Trackers.detect(emptyMap(), mapOf(uuid("feaa") to byteArrayOf(0x10)), emptySet()))
        assertEquals("Samsung SmartTag", Trackers.detect(emptyMap(), mapOf(uuid("fd5a") to byteArrayOf(0x17)), emptySet())?.family)
        assertNull(Trackers.detect(emptyMap(), mapOf(uuid("fd5a") to byteArrayOf(0x18)), emptySet()))
        assertEquals("Chipolo tracker", Trackers.detect(emptyMap(), emptyMap(), setOf(uuid("fe33")))?.family)
    }

    @Test
    fun theWifiScanMarksHiddenNetworksAndAnOpenTwin() {
        // The default host's two HomeNet entries plus the added open one make three. All three are
        // marked as twins, one network is hidden, and a randomised address is noted as a privacy
        // ID.
        val air = onMain { WifiApScanner(app, mutableListOf()).scan() }
        assertEquals(1, air.count { it.title == "(hidden network)" })
        val home = air.filter { it.title == "HomeNet" }
        assertEquals(3, home.size)
        assertTrue(home.all { f -> f.reasons.any { it.contains("appears both with a password and with no password") } })
        assertTrue(air.single { it.title == "Cam_Setup_8821" }.details.any { it.endsWith("(privacy ID, maker hidden)") })
    }

    @Test
    fun thePhoneCheckFlagsASideloadedHiddenApp() {
        // The sideloaded app without a launcher icon reaches level 2 with both reasons, while the
        // store-installed flashlight stays below 2.
        val phone = PhoneScanner(app, mutableListOf()).scan(null)
        val helper = phone.single { it.title == "System Helper" }
        assertEquals(2, helper.level)
        assertTrue(helper.reasons.any { it.startsWith("Installed from outside the major app stores") })
        assertTrue(helper.reasons.any { it.startsWith("No icon on the home screen") })
        assertTrue(phone.single { it.title == "Bright Flashlight" }.level < 2)
    }

    @Test
    fun aTrackerHeardAtThreePlacesOverHalfAnHourIsAWarning() {
        val now = System.currentTimeMillis()
        // Writes two earlier sightings, 50 and 25 minutes ago, at different positions. The current
        // finding adds a third place over 50 minutes, so findNew reports the tracker with that
        // warning.
        File(Store.of(app).filesDir, "trackers.txt").writeText(
            "${now - 50 * 60_000}\tTile tracker\t?\t52.30000,4.80000\n${now - 25 * 60_000}\tTile tracker\t?\t52.33000,4.85000\n")
        val tile = Finding(Source.BLUETOOTH, "Tile tracker", Category.TRACKER, listOf("broadcasts"), listOf("Address E4:11:22:33:44:55"))
        val fresh = ScanStore.findNew(app, listOf(tile), false)
        assertEquals(listOf("Tile tracker"), fresh.map { it.title })
        assertTrue(ScanStore.newSince(app).single().why.startsWith("A Tile tracker has been heard at 3 different places over 50 minutes."))
        // Once a day at most.
        assertTrue(ScanStore.findNew(app, listOf(tile), false).isEmpty())
    }
}
