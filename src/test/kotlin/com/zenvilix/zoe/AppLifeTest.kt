/*
 * Checks the app's life beyond a single screen on the Robolectric host: the first-run notice and
 * the periodic scan it schedules, what a phone start restores, the background Bluetooth sweep, the
 * EARLIER list, new-item notifications, Pro-only colours, the placeholder ad and the switch for
 * watching the package's sibling apps. Each test starts from HostTest's default host text. Some
 * tests drive MainActivity by tapping labelled views; others call the stores and scanners directly
 * and read the result back from WorkManager, the notification manager or the drawn texts.
 */
package com.zenvilix.zoe

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start, background scans, the look and the test switches. */
@RunWith(RobolectricTestRunner::class)
class AppLifeTest : HostTest() {
    /**
     * Blocks on the future, so the list shows WorkManager's state for the unique work named
     * zoe_auto_scan at the moment of the call.
     */
    private fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zoe_auto_scan").get()

    /**
     * The notice shows on the first launch, and onboarded stays false until I UNDERSTAND is
     * tapped. Accepting also enqueues the periodic scan. single() fails unless exactly one work
     * exists under that name. A second launch no longer shows the notice.
     */
    @Test
    fun theLimitsNoticeShowsUntilAcceptedOnce() {
        val a = launch()
        assertTrue(texts(a.body).contains("Before the first run"))
        assertFalse(ZoeWatchService.onboarded(app))
        tap(a.body, "I UNDERSTAND")
        assertTrue(ZoeWatchService.onboarded(app))
        assertFalse(periodic().single().state.isFinished)
        assertFalse(texts(launch().body).contains("Before the first run"))
    }

    @Test
    fun aStartOfThePhoneRestoresTheWatcherAndTheSchedule() {
        // The gate is accepted first so the boot receiver acts as it would on an onboarded phone.
        ZoePrefs.acceptGate(app)
        ZoeBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // A boot must start ZoeWatchService and leave one periodic work. scanNow under the name
        // zoe_now then adds one unique work of its own.
        assertEquals(ZoeWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, periodic().size)
        ScanWorker.scanNow(app, "zoe_now")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("zoe_now").get().size)
    }

    @Test
    fun theBackgroundBluetoothPartIsTheSweepPlusTheTrackerPass() {
        // The default host gives three heard devices. Once background location is denied, the
        // sweep returns null rather than an empty list, so callers can tell that the Bluetooth
        // part was skipped.
        val heard = onMain { bluetoothSweep(app, mutableListOf()) }!!
        assertEquals(3, heard.size)
        shadowOf(app).denyPermissions("android.permission.ACCESS_BACKGROUND_LOCATION")
        assertEquals(null, onMain { bluetoothSweep(app, mutableListOf()) })
    }

    @Test
    fun earlierListsWhatThisScanDidNotHear() {
        val cam = Finding(Source.NETWORK, "cam-a", Category.CAMERA, listOf("port 554 answered"), listOf("Address 127.0.0.5"))
        // The camera is recorded in Recent but is absent from the launch's current results. It
        // therefore shows under EARLIER with its category label and its age.
        Recent.record(app, listOf(cam))
        val t = texts(launch().body)
        assertTrue(t.contains("EARLIER: heard in the last 24 hours, not in this scan"))
        assertTrue(t.any { it.startsWith("cam-a (cameras), last heard just now") })
    }

    @Test
    fun newItemsAreNotifiedWithABadgeThatOpensZoe() {
        // Builds camera findings that differ only in title and address.
        fun cam(n: Int) = Finding(Source.NETWORK, "cam-$n", Category.CAMERA, emptyList(), listOf("Address 127.0.0.$n"))
        // The first call gives the earlier state with one camera. The second call adds cam-2 and
        // cam-3, so notification 4800 carries number 2, and its content intent holds EXTRA_CODE 0.
        // Clearing the new items cancels that notification.
        ScanStore.findNew(app, listOf(cam(1)), true)
        ScanStore.findNew(app, listOf(cam(1), cam(2), cam(3)), true)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4800)
        assertEquals(2, n.number)
        assertEquals(0, shadowOf(n.contentIntent).savedIntent.getIntExtra(Alerts.EXTRA_CODE, -1))
        ScanStore.clearNewSince(app)
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4800))
    }

    @Test
    fun colourIsProAndRedrawsThePalette() {
        // On the free tier, tapping blue only toasts and the stored colour keeps its default. With
        // Pro, blue sets the palette's panel stroke to that swatch, and standard restores the
        // default.
        val a = launch().also { tap(it.body, "SETTINGS") }
        tap(a.body, "blue")
        assertEquals("Colours needs zoe Pro.", ShadowToast.getTextOfLatestToast())
        assertEquals("", ZoeTheme.colour(app))
        ZoePrefs.setPro(app, true)
        tap(a.body, "blue")
        assertEquals(ZoeTheme.swatch("blue"), ZoeTheme.palette(app).panelStroke)
        tap(a.body, "standard")
        assertEquals("", ZoeTheme.colour(app))
    }

    @Test
    fun freeSeesThePlaceholderAdEveryNthTap() {
        // With every set to 2, the first navigation (SETTINGS) shows no ad and the second (Back)
        // shows one. After ads are switched off, the fourth navigation would fall on the interval
        // but still shows none.
        ZoePrefs.setAdEvery(app, 2)
        val a = launch()
        tap(a.body, "SETTINGS")
        assertFalse(texts(a.body).any { it.startsWith("Ad (placeholder)") })
        tap(a.body, "‹ Back")
        assertTrue(texts(a.body).any { it.startsWith("Ad (placeholder)") })
        ZoePrefs.setAdsOn(app, false)
        tap(a.body, "SETTINGS"); tap(a.body, "‹ Back")
        assertFalse(texts(a.body).any { it.startsWith("Ad (placeholder)") })
    }

    @Test
    fun watchingOurOwnAppsCanBeSwitchedOff() {
        // Adds an app line with RECORD_AUDIO to the host. The phone scan lists that app until
        // setWatchOwn is false.
        host.load("app: com.zenvilix.other | Our Other App | - | RECORD_AUDIO |")
        assertTrue(PhoneScanner(app, mutableListOf()).scan(null).any { it.title == "Our Other App" })
        ZoePrefs.setWatchOwn(app, false)
        assertTrue(PhoneScanner(app, mutableListOf()).scan(null).none { it.title == "Our Other App" })
    }
}
