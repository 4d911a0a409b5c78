/*
 * Each test opens Home or Settings and switches Pro on with ZoePrefs where a feature needs it.
 * Results are read back from ZoePrefs, UploadGuard, BatteryGuard, Alerts and the notification
 * manager, so the tests check both what is stored and what is shown.
 */
package com.zenvilix.zoe

import android.app.NotificationManager
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** App watch, the Upload guard, data use and the battery guard, as Settings and the app reach them. */
@RunWith(RobolectricTestRunner::class)
class GuardsTest : HostTest() {
    /**
     * Launches and taps SETTINGS, returning the activity already on the Settings screen.
     */
    private fun settings() = launch().also { tap(it.body, "SETTINGS") }

    @Test
    fun appWatchSettingsArePro() {
        val a = settings()
        // On the free tier, the first tap only toasts. With Pro, the same label turns watching on,
        // the chips set 10 minutes and a 5% limit, and the battery-stop toggle flips from ON to
        // false.
        tap(a.body, "APP WATCH: OFF")
        assertEquals("App watch needs zoe Pro.", ShadowToast.getTextOfLatestToast())
        ZoePrefs.setPro(app, true)
        tap(a.body, "APP WATCH: OFF")
        tap(a.body, "10 min")
        tap(a.body, "5%")
        tap(a.body, "STOP AT 20% BATTERY: ON")
        assertTrue(ZoePrefs.appWatch(app))
        assertEquals(10, ZoePrefs.appWatchMinutes(app))
        assertEquals(5, ZoePrefs.appWatchLimit(app))
        assertEquals(false, ZoePrefs.lowBatteryStop(app))
    }

    @Test
    fun theUploadLimitSliderSavesOnlyForPro() {
        val a = settings()
        // The Upload limit slider is the only SeekBar on Settings. At progress 5 its label reads
        // "1 (Pro)", and saving it stores 1000 MB.
        val bar = views(a.body).filterIsInstance<SeekBar>().single()
        bar.progress = 5
        assertTrue(texts(a.body).contains("Upload limit:  1 (Pro)"))
        // Robolectric sends no touch here, so the listener's stop callback is called directly with
        // a spare TextView. On the free tier the limit stays at 250 MB, and after Pro is on it
        // becomes 1000.
        UploadLimitListener(android.widget.TextView(a), a).onStopTrackingTouch(bar)
        assertEquals(250, UploadGuard.limitMb(app))
        ZoePrefs.setPro(app, true)
        UploadLimitListener(android.widget.TextView(a), a).onStopTrackingTouch(bar)
        assertEquals(1000, UploadGuard.limitMb(app))
        tap(a.body, "24 hours")
        assertEquals(1440, UploadGuard.periodMin(app))
    }

    @Test
    fun anAllowedAppIsListedAndCanBeRemoved() {
        ZoePrefs.setPro(app, true)
        // The first call gives findNew an earlier check to compare with. After that, the exempt
        // app yields nothing and an unknown app is reported.
        UploadGuard.setExempt(app, "com.example.flashlight", true)
        // An allowed app that shows up in a later check is not news; another app is.
        fun phoneApp(pkg: String) = Finding(Source.PHONE, pkg, Category.PHONE, listOf("reads your location"), listOf("App ID $pkg"))
        ScanStore.findNew(app, listOf(phoneApp("com.example.notes")), false)
        assertEquals(emptyList<Finding>(), ScanStore.findNew(app, listOf(phoneApp("com.example.flashlight")), false))
        assertEquals(listOf("com.example.radio"), ScanStore.findNew(app, listOf(phoneApp("com.example.radio")), false).map { it.title })
        val a = settings()
        // Settings lists the exempt package by its app label, and REMOVE empties the allowed list.
        assertTrue(texts(a.body).contains("Allowed: Bright Flashlight"))
        tap(a.body, "REMOVE")
        assertTrue(UploadGuard.allowed(app).isEmpty())
    }

    @Test
    fun aScanReadsEachAppsDataAndAlertsOnABackgroundUploadOnceADay() {
        ZoePrefs.setPro(app, true)
        val a = launch()
        // The host's counts give the app 120 MB sent in the background, which raises notification
        // 4820. A second scan adds no second alert of that kind.
        scan(a)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4820)
        assertEquals("Sending information while you are not watching", n.extras.getString("android.title"))
        assertTrue(n.extras.getCharSequence("android.text").toString().startsWith("Bright Flashlight: 120 MB"))
        scan(a)
        assertEquals(1, Alerts.list(app).count { it.title.startsWith("Sending information") })

        tap(a.body, "THIS PHONE")
        tap(a.body, "Bright Flashlight")
        assertTrue(texts(a.body).toString(), texts(a.body).any { it.contains("Data, last 24 hours: sent 120 MB, received 2.0 MB") })
        tap(a.body, "‹ Back"); tap(a.body, "‹ Back")
        tap(a.body, "SETTINGS")
        assertTrue(texts(a.body).contains("Bright Flashlight: sent 121 MB, received 17 MB"))
    }

    @Test
    fun theUploadGuardRecordsEachAppsIncreaseFromTheSystemsCounts() {
        ZoePrefs.setPro(app, true)
        // Two checks are needed so there is an increase to record. After the first two
        // tab-separated fields, each stored line holds uid, bytes sent and bytes received. Here
        // those are 121000000 and 17000000.
        UploadGuard.check(app)
        UploadGuard.check(app)
        val uid = app.packageManager.getApplicationInfo("com.example.flashlight", 0).uid
        val stored = java.io.File(Store.of(app).filesDir, "upload_intervals.txt").readLines()
        assertTrue(stored.toString(), stored.any { it.split('\t').drop(2).take(3) == listOf("$uid", "121000000", "17000000") })
    }

    @Test
    fun theBatteryGuardCanBeTurnedBackOnForAnHour() {
        ZoePrefs.setPro(app, true)
        // Writes guardTripped straight into the preferences to stand for a trip. Settings shows
        // its reason, and the button clears it and hides the line.
        Store.of(app).getSharedPreferences("", 0).edit().putString("guardTripped", "used 9% in an hour").commit()
        val a = settings()
        assertTrue(texts(a.body).contains("Battery guard paused App watch: used 9% in an hour"))
        tap(a.body, "TURN BACK ON FOR AN HOUR")
        assertNull(BatteryGuard.tripped(app))
        assertTrue(texts(a.body).none { it.startsWith("Battery guard paused") })
    }
}
