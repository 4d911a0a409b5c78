/*
 * Tests the watcher service on Robolectric through the app's preferences and its own calls.
 * Turning background scans on is expected to start the service and queue the unique work
 * "zoe_auto_scan", and turning them off stops the service. The timer tests move the main looper's
 * clock on, then look for a log line tagged "watch" or "appwatch". Battery level reaches the
 * service as a sticky broadcast.
 */
package com.zenvilix.zoe

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WatchServiceTest : HostTest() {

    @Test
    fun backgroundScansRunTheWatcherAndItsScheduleAndOffStopsIt() {
        ZoePrefs.acceptGate(app)
        ZoePrefs.setAutoScan(app, true)
        // nextStartedService takes the oldest start off Robolectric's list, so this checks the
        // first service that was started.
        assertEquals(ZoeWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zoe_auto_scan").get()
        // Exactly one work entry must exist, and it must still be pending or running.
        assertFalse(work.single().state.isFinished)

        ZoePrefs.setAutoScan(app, false)
        assertEquals(ZoeWatchService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Calling update is expected to post the given text as a notification, checked on the last
        // one posted.
        ZoeWatchService.update(app, "Last check 9:00 AM: nothing new.")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Last check 9:00 AM: nothing new.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * With a scale of 100 the level is the percentage, so battery(15) means 15%.
     */
    private fun battery(pct: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100))

    /** Lets the watcher's timer tick until the watcher or App watch says [what]. */
    private fun ticksUntil(what: String): Boolean {
        // Clearing the log first means a match can only come from this call's ticks.
        ShadowLog.clear()
        // Runs every main-looper callback that falls due within the next 11 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        return waitUntil { ShadowLog.getLogs().any { (it.tag == "watch" || it.tag == "appwatch") && it.msg.startsWith(what) } }
    }

    @Test
    fun theTimerHoldsAppWatchOnLowBatteryAndWhileTripped() {
        ZoePrefs.setPro(app, true)
        ZoePrefs.setAppWatch(app, true)
        battery(15)
        Robolectric.buildService(ZoeWatchService::class.java).create()
        assertTrue(ticksUntil("App watch held: low battery"))

        battery(80)
        // At 80% the low-battery hold no longer applies, so the timer goes on to the deeper scan,
        // which is not connected in this test.
        assertTrue(ticksUntil("skipped: the deeper scan is not connected"))

        // commit writes synchronously, so the next tick already reads the tripped guard.
        Store.of(app).getSharedPreferences("", 0).edit().putString("guardTripped", "used 9% in an hour").commit()
        assertTrue(ticksUntil("App watch held: used 9% in an hour"))
    }

    @Test
    fun afterAStartThePairedHelperThatWillNotComeUpAsksForWirelessDebugging() {
        ZoePrefs.setPro(app, true)
        ZoeShizuku.pair(app, 37199, "482913")
        // A value of 0 turns Wireless debugging off, so the paired helper cannot come up.
        android.provider.Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        Robolectric.buildService(ZoeWatchService::class.java).create()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(waitUntil { nm.getNotification(4802) != null })
        val n = nm.getNotification(4802)
        assertEquals("zoe: turn on Wireless debugging", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun beforeTheFirstUnlockTheWatchersOwnTimerScans() {
        // Background location is denied and the user is still locked, as before the first unlock.
        shadowOf(app).denyPermissions("android.permission.ACCESS_BACKGROUND_LOCATION")
        shadowOf(app.getSystemService(android.os.UserManager::class.java)).setUserUnlocked(false)
        Robolectric.buildService(ZoeWatchService::class.java).create()
        assertTrue(waitUntil { ScanStore.load(app) != null })
        assertEquals("background", ScanStore.load(app)?.how)
    }
}
