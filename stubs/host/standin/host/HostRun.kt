/*
 * The start command's driver (the host's part, not zoe's): on the Robolectric host it sets up the
 * phone's surroundings from the host file, starts the manifest's content providers as Android does,
 * lets Android start ZoeApp and the launcher activity, performs the steps given, prints what the
 * screen shows after each, and saves a PNG of the last screen. It starts and stops the services
 * that zoe asks for, and sends Android's own events (a restart of the phone, the first unlock, an
 * update, a tap on a notification). zoe's clock follows the host's. Run by ./start, not by the tests.
 */
package standin.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.os.UserManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.zenvilix.zoe.MainActivity
import com.zenvilix.zoe.Store
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// zoe's own classes are instrumented so that the time they read is the host's clock.
@Config(instrumentedPackages = ["com.zenvilix.zoe"])
class HostRun {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val seenNotes = HashSet<Notification>()
    private val newNotes = ArrayList<Notification>()
    private var posted = emptyMap<Int, Notification>()
    private var toasts = 0
    private var starts = 0
    private var booted = false
    private var dir = File("stubs")

    @Test
    fun run() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Host.clock = { SystemClock.uptimeMillis() }
        val file = System.getProperty("zoe.hostfile").orEmpty()
        if (file.isNotBlank()) dir = File(file).absoluteFile.parentFile
        val host = Host(app).load(if (file.isBlank()) Host.defaultText() else File(file).readText(), dir)
        host.tick = { serveServices(); notes() }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvilix.zoe.androidx-startup")
        start(launcher(), host)
        report("start", host)
        for (step in System.getProperty("zoe.steps").orEmpty().split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            perform(step, host)
            report(step, host)
        }
        val png = File("target/zoe-screen.png").absoluteFile
        val root = screen() ?: return
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $png")
    }

    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun start(intent: Intent, host: Host) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack += Robolectric.buildActivity(cls, intent).setup()
        host.run(2.0)
    }

    /** A dialog that shows over the screen. */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window

    /** What is on screen: a dialog that shows, else the top activity. */
    private fun screen(): View? = (dialog() ?: stack.lastOrNull()?.get()?.window)?.decorView

    /** Creates and starts each service that zoe starts, as Android does, and ends each one it stops. */
    private fun serveServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val name = i.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), i).create()
            }.withIntent(i).startCommand(0, ++starts)
        }
        while (true) {
            val i = shadowOf(app).nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Keeps each notification posted, in order, until the next printout. */
    private fun notes() {
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) if (seenNotes.add(n)) newNotes += n
    }

    /** zoe's process ends (a restart of the phone, an update): its screens, services and notifications go. */
    private fun endApp() {
        stack.reversed().forEach { it.pause().stop().destroy() }
        stack.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        app.getSystemService(NotificationManager::class.java).cancelAll()
    }

    /** Sends Android's [action] to the receivers that zoe's manifest declares for it. */
    private fun broadcast(action: String) = app.sendBroadcast(Intent(action).setPackage(app.packageName))

    private fun perform(step: String, host: Host) {
        val root = screen()
        val top = stack.lastOrNull()?.get()
        when {
            step.startsWith("tap:") -> {
                val want = step.removePrefix("tap:")
                val texts = views(root ?: error("nothing of zoe is on screen"))
                    .filterIsInstance<TextView>().filter { it !is EditText && it.isShown }
                val v = texts.firstOrNull { it.text.toString().trim() == want }
                    ?: texts.firstOrNull { it.text.toString().contains(want) }
                    ?: error("nothing on screen says \"$want\"")
                // The nearest clickable view, as a finger would hit it.
                var target: View = v
                while (!target.isClickable && target.parent is View) target = target.parent as View
                target.performClick()
            }
            step.startsWith("type:") -> {
                val (hint, value) = step.removePrefix("type:").split('=', limit = 2)
                val e = views(root ?: error("nothing of zoe is on screen")).filterIsInstance<EditText>()
                    .firstOrNull { it.isShown && it.hint?.toString()?.contains(hint) == true }
                    ?: error("no field with the hint \"$hint\"")
                e.setText(value)
            }
            step.startsWith("wait:") -> host.run(step.removePrefix("wait:").toDouble())
            step == "back" -> {
                @Suppress("DEPRECATION") (top ?: error("nothing of zoe is on screen")).onBackPressed()
                if (top.isFinishing && stack.size > 1) { stack.removeAt(stack.size - 1).pause().stop().destroy() }
            }
            step.startsWith("host:") -> {
                val f = File(step.removePrefix("host:")).let { if (it.isAbsolute || it.exists()) it else File(dir, it.path) }
                host.change(f.readText(), f.absoluteFile.parentFile)
            }
            step.startsWith("walk:") -> {
                val (m, deg) = step.removePrefix("walk:").split('@').map { it.trim().toDouble() }
                host.walk(m, deg)
                // The screen is printed as the walk ends, while the phone still moves.
                return host.run(m / Host.PACE)
            }
            step == "boot" -> {
                // The phone restarts: zoe's screens and services end, notifications go, it is locked.
                endApp()
                shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
                booted = true
                broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED)
            }
            step == "unlock" -> {
                shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(true)
                if (booted) broadcast(Intent.ACTION_BOOT_COMPLETED)
                booted = false
            }
            step == "open" -> start(launcher(), host)
            step == "update" -> { endApp(); broadcast(Intent.ACTION_MY_PACKAGE_REPLACED) }
            step.startsWith("notification:") -> {
                val want = step.removePrefix("notification:")
                val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull {
                    "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".contains(want)
                } ?: error("no notification says \"$want\"")
                n.contentIntent.send()
            }
            else -> error("unknown step: $step (tap:TEXT, type:HINT=VALUE, wait:SECONDS, back, host:FILE, walk:METRES@DEGREES, " +
                "boot, unlock, open, update, notification:TEXT)")
        }
        settle(host)
    }

    /** Lets the app's work run to its end: a scan runs its 22 s on the host's clock. */
    private fun settle(host: Host) {
        host.run(1.0)
        // A screen that finished itself (a dialog's Cancel, say) goes, as on the phone.
        while (stack.size > 1 && stack.last().get().isFinishing) stack.removeAt(stack.size - 1).pause().stop().destroy()
        var guard = 0
        while (busy() && guard++ < 240) host.run(0.5)
        // A background scan listens on real time (its coroutines' delays): the host's clock keeps pace.
        while (backgroundScan() && guard++ < 640) { host.run(0.25); Thread.sleep(250) }
        // Then until the screen stays the same for a while (work on other threads ends in real time).
        var last = ""
        var same = 0
        while (same < 4 && guard++ < 400) {
            host.run(1.0)
            Thread.sleep(150)
            val now = screen()?.let { views(it) }.orEmpty().filterIsInstance<TextView>().joinToString { it.text }
            if (now == last) same++ else { same = 0; last = now }
        }
    }

    private fun busy(): Boolean = (stack.lastOrNull()?.get() as? MainActivity)?.scanning == true

    /** zoe stamps a background scan's start and clears the stamp at its end. */
    private fun backgroundScan(): Boolean =
        Store.of(app).getSharedPreferences("zoe", 0).getLong("autoStarted", 0).let { it > 0 && Host.clock() - it < 300_000 }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun report(step: String, host: Host) {
        println("--- $step")
        // An activity that the step started comes first: the driver goes on in it.
        var started = false
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            println("started: ${next.component?.className ?: next.action}")
            if (next.component?.packageName == app.packageName) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                stack += Robolectric.buildActivity(cls, next).setup()
                started = true
            }
        }
        if (started) settle(host)
        val shown = listOfNotNull(stack.lastOrNull()?.get()?.window?.decorView, dialog()?.decorView)
        if (shown.isEmpty()) println("(nothing of zoe is on screen)")
        for (v in shown.flatMap { views(it) }) {
            if (!v.isShown || v !is TextView) continue
            val t = v.text.toString().trim()
            if (v is EditText) println("[${v.hint}: $t]") else if (t.isNotEmpty()) println(t)
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val now = nm.activeNotifications.associate { it.id to it.notification }
        fun line(n: Notification) = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        for ((id, n) in posted) if (id !in now) println("notification taken away: ${line(n)}")
        posted = now
        notes()
        newNotes.forEach { println("notification: ${line(it)}") }
        newNotes.clear()
        val toastsShown = shadowOf(app).shownToasts
        while (toasts < toastsShown.size) {
            val s = shadowOf(toastsShown[toasts++])
            println("toast: " + s.javaClass.getDeclaredField("text").apply { isAccessible = true }.get(s))
        }
    }
}
