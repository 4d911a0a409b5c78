/*
 * Opens the locator with family and address extras and lets the host clock run one second. It must
 * then show LOCKED ON and the live signal of -58 dBm at 64%. After FOUND IT and 11 more seconds it
 * shows FOUND, and the exported scan trail holds a tracker line with the position and an accuracy
 * of 8 m.
 */
package com.zenvilix.zoe

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocatorTest : HostTest() {

    @Test
    fun theLocatorFollowsTheTrackerAndSavesTheFoundSpot() {
        val a = Robolectric.buildActivity(TrackerLocatorActivity::class.java,
            Intent(app, TrackerLocatorActivity::class.java)
                .putExtra(TrackerLocatorActivity.EXTRA_FAMILY, "Tile tracker")
                .putExtra(TrackerLocatorActivity.EXTRA_ADDR, "E4:11:22:33:44:55")).setup().get()
        host.run(1.0)
        val root = a.window.decorView
        assertTrue(texts(root).contains("LOCKED ON: Tile tracker (E4:11:22:33:44:55)"))
        assertTrue(texts(root).contains("Signal: -58 dBm · 64% strength · live now"))
        tap(root, "FOUND IT")
        host.run(11.0)
        assertTrue(texts(root).contains("FOUND"))
        assertTrue(ScanTrail.exportText(app).contains("  tracker  Tile tracker  52.372100,4.893700  +/- 8m"))
    }
}
