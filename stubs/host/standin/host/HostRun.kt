/*
 * The start command's driver (the host's part, not zoe's): on the Robolectric host it sets up the
 * phone's surroundings from the host file, starts the manifest's content providers as Android does,
 * lets Android start ZoeApp and the launcher activity, performs the steps given, prints what the
 * screen shows after each, and saves a PNG of the last screen. Run by ./start, not by the tests.
 */
package standin.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.zenvilix.zoe.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val seenNotes = HashSet<Notification>()
    private var toasts = 0

    @Test
    fun run() {
        val file = System.getProperty("zoe.hostfile").orEmpty()
        val host = Host(app).load(if (file.isBlank()) Host.defaultText() else File(file).readText())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvilix.zoe.androidx-startup")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launcher, host)
        report("start")
        for (step in System.getProperty("zoe.steps").orEmpty().split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            perform(step, host)
            report(step)
        }
        val png = File("target/zoe-screen.png").absoluteFile
        val root = stack.last().get().window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $png")
    }

    private fun start(intent: Intent, host: Host) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack += Robolectric.buildActivity(cls, intent).setup()
        host.run(2.0)
    }

    private fun perform(step: String, host: Host) {
        val top = stack.last().get()
        when {
            step.startsWith("tap:") -> {
                val want = step.removePrefix("tap:")
                val texts = views(top.window.decorView).filterIsInstance<TextView>().filter { it !is EditText && it.isShown }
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
                val e = views(top.window.decorView).filterIsInstance<EditText>()
                    .firstOrNull { it.isShown && it.hint?.toString()?.contains(hint) == true }
                    ?: error("no field with the hint \"$hint\"")
                e.setText(value)
            }
            step.startsWith("wait:") -> host.run(step.removePrefix("wait:").toDouble())
            step == "back" -> {
                @Suppress("DEPRECATION") top.onBackPressed()
                if (top.isFinishing && stack.size > 1) { stack.removeAt(stack.size - 1).pause().stop().destroy() }
            }
            else -> error("unknown step: $step (tap:TEXT, type:HINT=VALUE, wait:SECONDS, back)")
        }
        settle(host)
    }

    /** Lets the app's work run to its end: a scan runs its 12 s on the host's clock. */
    private fun settle(host: Host) {
        host.run(1.0)
        var guard = 0
        while (busy() && guard++ < 240) host.run(0.5)
        // Then until the screen stays the same for a while (work on other threads ends in real time).
        var last = ""
        var same = 0
        while (same < 4 && guard++ < 400) {
            host.run(1.0)
            Thread.sleep(150)
            val now = views(stack.last().get().window.decorView).filterIsInstance<TextView>().joinToString { it.text }
            if (now == last) same++ else { same = 0; last = now }
        }
    }

    private fun busy(): Boolean = (stack.last().get() as? MainActivity)?.scanning == true

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun report(step: String) {
        println("--- $step")
        val top = stack.last().get()
        for (v in views(top.window.decorView)) {
            if (!v.isShown || v !is TextView) continue
            val t = v.text.toString().trim()
            if (v is EditText) println("[${v.hint}: $t]") else if (t.isNotEmpty()) println(t)
        }
        for (n in shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications) {
            if (!seenNotes.add(n)) continue
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val shown = shadowOf(app).shownToasts
        while (toasts < shown.size) {
            val s = shadowOf(shown[toasts++])
            println("toast: " + s.javaClass.getDeclaredField("text").apply { isAccessible = true }.get(s))
        }
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            println("started: ${next.component?.className ?: next.action}")
            if (next.component?.packageName == app.packageName) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                stack += Robolectric.buildActivity(cls, next).setup()
            }
        }
    }
}
