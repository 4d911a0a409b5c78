/*
 * Runs full scans on the default host and checks Home. Covered are the stage rows with their
 * counts, the timed status summary, the tiles and the written report. It also covers navigation
 * from tile to group to card, dismissing and clearing new items, and what the free tier sees on a
 * card.
 */
package com.zenvilix.zoe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest : HostTest() {
    /** The count under a tile's label. */
    private fun count(a: MainActivity, tile: String) = texts(a.body).let { it[it.indexOf(tile) + 1] }

    @Test
    fun scanShowsStagesSummaryTilesAndWritesTheReport() {
        val a = launch()
        scan(a)
        val t = texts(a.body)
        // t.toString() as the message prints every text on failure. The default host yields 3
        // Bluetooth devices, 4 Wi-Fi networks with 1 hidden, and 2 trackers.
        assertTrue(t.toString(), t.any { it.startsWith("✓ Bluetooth: 3 devices heard") })
        assertTrue(t.any { it.startsWith("✓ Wi-Fi around you: 4 networks heard, 1 hidden") })
        assertTrue(t.any { it.startsWith("✓ Trackers: 2 heard") })
        assertTrue(t.any { it.startsWith("✓ This phone: ") })
        // The regex allows any duration and count, because both vary with the run.
        assertTrue(a.statusMsg, Regex("Scan done in \\d+s: \\d+ things found\\..*").containsMatchIn(a.statusMsg))
        assertEquals("2", count(a, Category.TRACKER.label))
        val report = a.lastReport!!.readText()
        assertTrue(report.contains("LOCATION TRACKERS (2)"))
        assertTrue(report.contains("Address E4:11:22:33:44:55"))
        // The stage rows fold away 3 s after the scan.
        host.run(3.5)
        assertFalse(texts(a.body).any { it.startsWith("✓ Bluetooth") })
    }

    @Test
    fun aTileOpensItsGroupAndARowItsCard() {
        val a = launch()
        scan(a)
        tap(a.body, Category.TRACKER.label)
        assertEquals(MainActivity.Screen.Group, a.screen)
        tap(a.body, "Tile tracker")
        assertEquals(MainActivity.Screen.Card, a.screen)
        val t = texts(a.body)
        assertTrue(t.contains("Address E4:11:22:33:44:55"))
        assertTrue(t.any { it.startsWith("• broadcasts the signal of a Tile tracker") })
    }

    @Test
    fun aNewItemCanBeDismissedAndTheRestCleared() {
        fun cam(name: String, ip: String) = Finding(Source.NETWORK, name, Category.CAMERA, listOf("port 554 answered"), listOf("Address $ip"))
        // The first call gives the earlier state with cam-a, so the second call reports cam-b and
        // cam-c. Tapping cam-b's row dismisses only that item.
        ScanStore.findNew(app, listOf(cam("cam-a", "127.0.0.5")), false)
        ScanStore.findNew(app, listOf(cam("cam-a", "127.0.0.5"), cam("cam-b", "127.0.0.6"), cam("cam-c", "127.0.0.7")), false)
        val a = launch()
        assertTrue(texts(a.body).any { it.startsWith("NEW camera: cam-b") })
        tap(a.body, "NEW camera: cam-b")
        assertFalse(texts(a.body).any { it.startsWith("NEW camera: cam-b") })
        assertEquals(listOf("cam-c"), ScanStore.newSince(app).map { it.title })
        tap(a.body, "CLEAR ALL")
        assertTrue(ScanStore.newSince(app).isEmpty())
    }

    @Test
    fun freeSeesNoSaveOfferAndPlainProAnswers() {
        val a = launch()
        scan(a)
        // On the free tier there is no save offer, the card states where the app came from, and
        // FREEZE only toasts.
        assertFalse(texts(a.body).any { it.startsWith("SAVE THIS SCAN") })
        tap(a.body, Category.PHONE.label)
        tap(a.body, "Bright Flashlight")
        assertTrue(texts(a.body).any { it.startsWith("An app, from Google Play, first installed ") })
        tap(a.body, "FREEZE")
        assertEquals("Freezing apps needs zoe Pro.", ShadowToast.getTextOfLatestToast())
    }
}
