/*
 * Robolectric tests of the alert log: one drives a low-battery hold and a debugging notice through
 * the real code and checks list order, resolving, and that tapping a notification opens
 * MainActivity on its Alerts screen; the other checks that record flattens tabs and line breaks in
 * text fields.
 */
package com.zenvilix.zoe

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest : HostTest() {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun alertsAreRecordedListedNewestFirstResolvedAndOpenTheApp() {
        ZoePrefs.setPro(app, true)
        ZoePrefs.setAppWatch(app, true)
        // A sticky battery broadcast of level 12 on scale 100 reads as 12 percent, low enough for
        // lowBatteryHold.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The assertions below expect this call to have recorded battery alert 4815.
        assertTrue(BatteryGuard.lowBatteryHold(app))
        // The pause gives the two alerts different times, so the newest-first order is stable.
        Thread.sleep(5)
        ScanStore.notifyTurnOnDebugging(app, true)

        val list = Alerts.list(app)
        // Newest first: the debugging notice 4802 comes before the older battery alert 4815.
        assertEquals(listOf(4802, 4815), list.map { it.id })
        assertEquals("App watch is off while your battery is low", list[1].title)
        assertNotNull(nm.getNotification(4802))

        // Resolving cancels the shown notification but keeps the entry, now flagged resolved.
        Alerts.resolved(app, 4802)
        assertNull(nm.getNotification(4802))
        assertTrue(Alerts.list(app).first { it.id == 4802 }.resolved)

        // The notification's tap opens zoe on its alerts.
        val open = shadowOf(nm.getNotification(4815).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals(MainActivity.Screen.Alerts, a.screen)
        assertTrue(texts(a.body).any { it.startsWith("App watch is off while your battery is low") })
    }

    @Test
    fun recordsKeepTabsAndLinesOutOfTheirFields() {
        // Tab and newline in title and text become single spaces, while "|" in the key is kept.
        Alerts.record(app, 7, "two\tparts", "line one\nline two", "com.example.app", "PHONE|x")
        val r = Alerts.list(app).single()
        assertEquals("two parts", r.title)
        assertEquals("line one line two", r.text)
        assertEquals("com.example.app", r.pkg)
        assertEquals("PHONE|x", r.key)
    }
}
