/*
 * Drives the Settings screen. Background-scan switches update ZoePrefs and stop or start
 * ZoeWatchService, and the light look recolours Home. Pairing and redeem show their refusals. A
 * place saved after a scan is listed and deleted, and the scan trail export lists a scanned device
 * and shares it through a chooser.
 */
package com.zenvilix.zoe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : HostTest() {

    /**
     * Takes an existing activity, so a test can scan first and then open Settings on the same
     * screen.
     */
    private fun settings(a: MainActivity = launch()) = a.also { tap(it.body, "SETTINGS") }

    /** Waits, on the host's clock, for [text] to show. */
    private fun waitFor(a: MainActivity, text: String) =
        assertTrue(texts(a.body).toString(), waitUntil { texts(a.body).any { it.contains(text) } })

    @Test
    fun backgroundScansOffAndOnFollowThroughToTheWatcher() {
        val a = settings()
        // Clears started services so the next started one checked below is the watcher switched
        // back on, not one from launch.
        shadowOf(app).clearStartedServices()
        tap(a.body, "BACKGROUND SCANS: ON")
        assertFalse(ZoePrefs.autoScan(app))
        assertEquals(ZoeWatchService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        tap(a.body, "BACKGROUND SCANS: OFF")
        assertTrue(ZoePrefs.autoScan(app))
        assertEquals(ZoeWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The 1 h chip stores 60 minutes, and the history toggle flips from ON to false.
        tap(a.body, "1 h")
        assertEquals(60, ZoePrefs.autoMinutes(app))
        tap(a.body, "14-DAY HISTORY: ON")
        assertFalse(ZoePrefs.history(app))
    }

    @Test
    fun theLightLookRedrawsHomeInTheLightPalette() {
        val a = settings()
        tap(a.body, "LOOK: DARK")
        assertTrue(ZoeTheme.isLight(app))
        a.show(MainActivity.Screen.Home)
        val scan = views(a.body).filterIsInstance<android.widget.TextView>().first { it.text == "SCAN" }
        // In the light look, the SCAN label must take the light palette's text colour.
        assertEquals(0xFFE9EEF3.toInt(), scan.currentTextColor)
    }

    @Test
    fun aWrongPairingCodeShowsTheRefusal() {
        val a = settings()
        type(a.body, "Pairing port", "37199")
        type(a.body, "Pairing code", "111111")
        tap(a.body, "PAIR")
        waitFor(a, "Wireless debugging refused the code")
        assertFalse(ZoeShizuku.isPaired())
    }

    @Test
    fun redeemShowsTheServersRefusal() {
        val a = settings()
        // The host cannot reach the redeem server, so the refusal shows and Pro stays off.
        type(a.body, "Tester code", "ZOE-TEST-1")
        tap(a.body, "REDEEM")
        waitFor(a, "Could not reach tester-server.example")
        assertFalse(ZoePrefs.isPro(app))
    }

    @Test
    fun aPlaceSavedByAScanIsListedAndCanBeDeleted() {
        ZoePrefs.setPro(app, true)
        val a = launch()
        scan(a)
        // The save offer appears only after a Pro scan. Saving is asynchronous, so the test waits
        // until Places holds an entry before checking its name and Settings.
        waitFor(a, "SAVE THIS SCAN TO A PLACE")
        type(a.body, "Name of a new place", "Hotel room")
        tap(a.body, "SAVE")
        assertTrue(waitUntil { Places.list(app).isNotEmpty() })
        val place = Places.list(app).single()
        assertEquals("Hotel room", place.name)
        settings(a)
        tap(a.body, "PLACES (1)")
        assertTrue(texts(a.body).contains("Hotel room"))
        assertTrue(texts(a.body).any { it.startsWith("Tile tracker (tracker)") })
        tap(a.body, "DELETE")
        assertTrue(Places.list(app).isEmpty())
    }

    @Test
    fun theExportedTrailHoldsAScansDevice() {
        val a = launch()
        scan(a)
        settings(a)
        tap(a.body, "EXPORT SCAN TRAIL")
        assertTrue(texts(a.body).any { it.contains("  Tile tracker | TRACKER | 52.37210,4.89370 | +/- 8m |") })
        tap(a.body, "SHARE")
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }
}
