package com.zenvilix.zoe

import android.app.Application
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import standin.host.Host

/** A test on the host: the default surroundings from stubs/host.txt, WorkManager started as Android does. */
abstract class HostTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var host: Host

    open fun hostText(): String = Host.defaultText()

    @Before
    fun startHost() {
        host = Host(app).load(hostText())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvilix.zoe.androidx-startup")
    }

    @After
    fun resetHost() {
        shadowOf(Looper.getMainLooper()).idle()
        Shizuku.onBinderReceived(null, null)
        // Background scans still running stop with their test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        @Suppress("RestrictedApi") WorkManagerImpl.setDelegate(null)
        ZoeIgnore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Taps SCAN and lets the scan run on the host's clock until its summary shows. */
    fun scan(a: MainActivity) {
        tap(a.body, "SCAN")
        var i = 0
        while (!a.statusMsg.startsWith("Scan done") && i++ < 400) { host.run(0.5); Thread.sleep(20) }
    }

    /** Runs [work] on the main thread's coroutines while the host's clock runs, as the activity does. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> onMain(work: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.Main).async { work() }
        var i = 0
        while (!d.isCompleted && i++ < 400) { host.run(0.5); Thread.sleep(5) }
        return d.getCompleted()
    }

    /** Lets the host's clock and this machine's threads run until [done], for 20 s at most. */
    fun waitUntil(done: () -> Boolean): Boolean {
        var i = 0
        while (!done() && i++ < 200) { host.run(0.1); Thread.sleep(50) }
        return done()
    }

    /** Runs [work] on a thread of its own while the host's main looper turns, as on the phone. */
    fun <T> offMain(work: () -> T): T {
        var out: Result<T>? = null
        val t = thread { out = runCatching(work) }
        while (t.isAlive) host.run(0.25)
        return out!!.getOrThrow()
    }
}
