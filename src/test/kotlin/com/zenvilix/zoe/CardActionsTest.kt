/*
 * Exercises the actions on a finding's card. Covered are ignore and stop ignoring, friendly names,
 * the tracker locator, the Pro-only come-back alert, and freezing, foreground-only and alert
 * silencing through the helper. The last test reaches the same card from an alert's ACTIONS. Most
 * tests reach the card through card(), which saves a fixed three-finding scan before the activity
 * is built. Home's tiles and group lists are then drawn from that scan. Results are read back from
 * the screen texts and from the stores behind each action.
 */
package com.zenvilix.zoe

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardActionsTest : HostTest() {
    /**
     * One finding per source: a network camera, a Bluetooth tracker with signal -58, and a phone
     * app at level 2.
     */
    private val cam = Finding(Source.NETWORK, "cam-a", Category.CAMERA, listOf("port 554 answered"),
        listOf("Address 127.0.0.5", "Open ports: 554"))
    private val tag = Finding(Source.BLUETOOTH, "Tile tracker", Category.TRACKER, listOf("broadcasts the signal of a Tile tracker"),
        listOf("Address E4:11:22:33:44:55"), -58)
    private val flashlight = Finding(Source.PHONE, "Bright Flashlight", Category.PHONE, listOf("can use the camera"),
        listOf("App ID com.example.flashlight"), level = 2)

    /** zoe opened on a saved scan, at the card of [f]. */
    private fun card(f: Finding): MainActivity {
        // The scan must be saved before the activity is built, because the tiles come from it at
        // setup. Tapping the category label and then the title passes through Group to Card.
        ScanStore.save(app, "scan", listOf(cam, tag, flashlight), emptyList())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(a.body, f.category.label)
        tap(a.body, f.title)
        assertEquals(MainActivity.Screen.Card, a.screen)
        return a
    }

    @Test
    fun ignoreHidesAFindingAndStopIgnoringBringsItBack() {
        val a = card(cam)
        tap(a.body, "IGNORE")
        // After IGNORE, shown() drops the camera and the camera tile reads 0. The count is the
        // text that directly follows the label. Settings then lists the one ignored entry as
        // IGNORED (1).
        assertTrue(a.shown(a.results).none { it.title == "cam-a" })
        a.show(MainActivity.Screen.Home)
        assertEquals("0", texts(a.body).let { it[it.indexOf(Category.CAMERA.label) + 1] })
        tap(a.body, "SETTINGS")
        tap(a.body, "IGNORED (1)")
        tap(a.body, "STOP IGNORING")
        assertTrue(a.shown(a.results).any { it.title == "cam-a" })
    }

    @Test
    fun aFriendlyNameShowsOnTheCard() {
        val a = card(cam)
        // type() fills the field found by its hint, and NAME IT shows the name followed by the
        // title in brackets.
        type(a.body, "Friendly name", "Hall camera")
        tap(a.body, "NAME IT")
        assertTrue(texts(a.body).contains("Hall camera (cam-a)"))
    }

    @Test
    fun findItStartsTheLocatorForTheTracker() {
        val a = card(tag)
        // FIND IT starts TrackerLocatorActivity with the family taken from the title and the
        // address taken from the finding's details.
        tap(a.body, "FIND IT")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(TrackerLocatorActivity::class.java.name, i.component?.className)
        assertEquals("Tile tracker", i.getStringExtra(TrackerLocatorActivity.EXTRA_FAMILY))
        assertEquals("E4:11:22:33:44:55", i.getStringExtra(TrackerLocatorActivity.EXTRA_ADDR))
    }

    @Test
    fun freeGetsPlainProAnswers() {
        val a = card(cam)
        // On the free tier, the button only toasts and no mark is stored.
        tap(a.body, "TELL ME IF IT COMES BACK")
        assertEquals("Telling you when it comes back needs zoe Pro.", ShadowToast.getTextOfLatestToast())
        assertFalse(BackAlert.marked(app, cam))
    }

    @Test
    fun proTellsWhenAMarkedDeviceComesBack() {
        // With Pro, the mark is stored and confirmed on the card. Recording a sweep without the
        // camera and then one with it raises the back alert. That alert is read from the head of
        // Alerts.list and posted under its own id. STOP TELLING ME removes the mark.
        ZoePrefs.setPro(app, true)
        val a = card(cam)
        tap(a.body, "TELL ME IF IT COMES BACK")
        assertTrue(texts(a.body).contains("You will be told when it comes back."))
        // Gone in a network sweep, then back.
        Recent.record(app, listOf(Finding(Source.NETWORK, "printer", Category.OTHER, emptyList(), listOf("Address 127.0.0.9"))))
        Recent.record(app, listOf(cam))
        val back = Alerts.list(app).first()
        assertEquals("cam-a is back on", back.title)
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(back.id))
        tap(a.body, "STOP TELLING ME")
        assertFalse(BackAlert.marked(app, cam))
    }

    @Test
    fun proFreezesUnfreezesAndSilencesThroughTheHelper() {
        ZoePrefs.setPro(app, true)
        // Pairing with the accepted code and starting the helper off the main thread must succeed
        // before any freeze works. The actions finish asynchronously, so waitUntil polls until the
        // button label flips.
        ZoeShizuku.pair(app, 37199, "482913")
        assertTrue(offMain { ZoeShizuku.ensureRunning(app) })
        val a = card(flashlight)
        val pkg = "com.example.flashlight"
        tap(a.body, "FREEZE")
        assertTrue(waitUntil { texts(a.body).contains("UNFREEZE") })
        assertTrue(ZoeFrozen.isFrozenNow(app, pkg))
        assertEquals(listOf(pkg), ZoeFrozen.list(app).map { it.pkg })
        a.show(MainActivity.Screen.Frozen)
        assertTrue(texts(a.body).any { it.startsWith("Bright Flashlight ($pkg), frozen ") })
        tap(a.body, "UNFREEZE")
        assertTrue(waitUntil { texts(a.body).contains("No app is frozen.") })
        assertFalse(ZoeFrozen.isFrozenNow(app, pkg))
        assertTrue(ZoeFrozen.list(app).isEmpty())

        a.show(MainActivity.Screen.Card)
        tap(a.body, "FOREGROUND ONLY")
        assertTrue(waitUntil { texts(a.body).contains("UNDO FOREGROUND ONLY") })
        assertTrue(ZoeRestrict.isRestricted(app, pkg))
        val ops = app.getSystemService(android.app.AppOpsManager::class.java)
        val uid = app.packageManager.getApplicationInfo(pkg, 0).uid
        // Foreground only shows up as MODE_IGNORED for run_in_background on the app's uid. Undoing
        // it clears the restriction.
        assertEquals(android.app.AppOpsManager.MODE_IGNORED, ops.unsafeCheckOpNoThrow("android:run_in_background", uid, pkg))
        tap(a.body, "UNDO FOREGROUND ONLY")
        assertTrue(waitUntil { texts(a.body).contains("FOREGROUND ONLY") })
        assertFalse(ZoeRestrict.isRestricted(app, pkg))

        tap(a.body, "SILENCE ALERTS")
        // The silence ends one hour after the tap. Subtracting the current time leaves just under
        // 60 minutes, which falls within 59 to 60 minutes.
        val left = AppWatch.silenceUntil(app, pkg) - System.currentTimeMillis()
        assertTrue(left in 59 * 60_000L..60 * 60_000L)
    }

    @Test
    fun anAlertsActionsOpenTheSameActionsForItsApp() {
        // The alert carries the package. ACTIONS opens that app's card with FREEZE, and IGNORE
        // there stores the key APP| followed by the package.
        Alerts.record(app, 5003, "Bright Flashlight went online", "while not on screen", "com.example.flashlight")
        val a = launch()
        a.show(MainActivity.Screen.Alerts)
        tap(a.body, "ACTIONS")
        assertEquals(MainActivity.Screen.Card, a.screen)
        assertTrue(texts(a.body).contains("FREEZE"))
        tap(a.body, "IGNORE")
        assertTrue(ZoeIgnore.list(app).any { it.key == "APP|com.example.flashlight" })
    }
}
