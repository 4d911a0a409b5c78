package com.zenvilix.zoe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import moe.shizuku.manager.ShizukuSettings
import moe.shizuku.manager.adb.AdbClient
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import moe.shizuku.manager.starter.Starter
import rikka.shizuku.Shizuku

/**
 * Pairs with Wireless debugging, starts the Shizuku server over adb and
 * runs shell commands through it.
 */
object ZoeShizuku {

    private const val PAIRED = "zoe_paired"
    private const val WAIT_SERVER_MS = 120000
    private val startLock = Any()
    private val reviving = AtomicBoolean(false)

    private fun key(): AdbKey {
        val prefs = ShizukuSettings.getPreferences()
        return AdbKey(PreferenceAdbKeyStore(prefs), "shizuku")
    }

    /**
     * Missing preferences count as not paired.
     */
    fun isPaired(): Boolean = ShizukuSettings.getPreferences()?.getBoolean(PAIRED, false) == true

    /**
     * Any failure, such as no binder received yet, counts as not running.
     */
    fun running(): Boolean = try {
        Shizuku.pingBinder()
    } catch (t: Throwable) {
        false
    }

    /** First pairing: uses the Wireless debugging pairing code. */
    fun pair(ctx: Context, port: Int, code: String) {
        ZoeLog.log(ctx, "shizuku", "pairing on port $port")
        // use() closes the pairing client even when start() throws.
        val ok = AdbPairingClient("127.0.0.1", port, code, key()).use { it.start() }
        ZoeLog.log(ctx, "shizuku", "pairing result: $ok")
        if (!ok) throw IllegalStateException("Wireless debugging refused the code")
        // The flag is set only after the code was accepted; a refusal throws first.
        ShizukuSettings.getPreferences().edit().putBoolean(PAIRED, true).apply()
        ShizukuSettings.setLastLaunchMode(1)
    }

    private fun connectPort(ctx: Context, waitMs: Long): Int {
        // Below API 30 no port is ever found, so ensureRunning fails at the port step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return -1  // Android 11 or newer
        val found = AtomicInteger(-1)
        val latch = CountDownLatch(1)
        val mdns = AdbMdns(ctx, "_adb-tls-connect._tcp") { port ->
            if (port > 0) {
                // The first positive port releases the wait. A later report can still replace it
                // before stop() runs.
                found.set(port); latch.countDown()
            }
        }
        mdns.start()
        try {
            latch.await(waitMs, TimeUnit.MILLISECONDS)
        } finally {
            // an error while stopping discovery is only logged
            try {
                mdns.stop()
            } catch (t: Throwable) {
                ZoeLog.log(ctx, "shizuku", "mDNS stop: $t")
            }
        }
        // Stays -1 when no port is reported within waitMs.
        return found.get()
    }

    /**
     * Watches the helper: if it comes down, it starts it again with the
     * key already paired.
     */
    fun watchDeath(ctx: Context) {
        // The listener outlives the caller, so only the application context is captured.
        val app = ctx.applicationContext
        try {
            Shizuku.addBinderDeadListener { revive(app) }
        } catch (t: Throwable) {
            ZoeLog.log(app, "shizuku", "cannot watch the helper: $t")
        }
    }

    private fun revive(ctx: Context) {
        if (!ZoePrefs.isPro(ctx) || !isPaired()) return
        // Only one revive thread at a time. Further binder deaths while it runs are ignored.
        if (!reviving.compareAndSet(false, true)) return  // one is already under way
        ZoeLog.log(ctx, "shizuku", "helper stopped, starting it again")
        Thread {
            try {
                // a few retries, each with a longer wait
                for (wait in longArrayOf(4000L, 15000L, 45000L)) {
                    Thread.sleep(wait)
                    if (ensureRunning(ctx)) {
                        ZoeLog.log(ctx, "shizuku", "helper is back")
                        return@Thread
                    }
                }
                ZoeLog.log(ctx, "shizuku", "helper still down, the 10 minute check will try again")
            } catch (t: Throwable) {
                ZoeLog.log(ctx, "shizuku", "restart after stop failed: $t")
            } finally {
                // Cleared in finally, even on failure, so a later death can start a new revive.
                reviving.set(false)
            }
        }.start()
    }

    /**
     * If Pro: switch on Wireless debugging when Zoe may write secure
     * settings, find the connect port by mDNS and run the starter command.
     * If the server already runs, nothing is touched. Serialized on startLock.
     */
    fun ensureRunning(ctx: Context): Boolean {
        // The revive thread, keepAlive and other callers all wait here, so the starter command
        // never runs twice at once. A caller can block for the whole mDNS wait plus up to about
        // 120 s of polling.
        synchronized(startLock) {
            if (!ZoePrefs.isPro(ctx)) return false
            if (running()) {
                dropOffNotes(ctx)
                return true
            }
            // Without a paired key the adb connection below cannot be authorised, so the attempt
            // stops here.
            if (!isPaired()) {
                ZoeLog.log(ctx, "shizuku", "not running and not paired yet")
                return false
            }

            val canSwitchOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            val cr = ctx.contentResolver
            val t0 = System.currentTimeMillis()
            ZoeLog.log(ctx, "shizuku", "START ATTEMPT: ${startState(ctx, canSwitchOn)}; asked by ${callers()}")

            // Settings are written only on API 33+ with WRITE_SECURE_SETTINGS, and only when
            // Wireless debugging does not already read as on.
            if (canSwitchOn && Settings.Global.getInt(cr, "adb_wifi_enabled", 0) != 1) {
                try {
                    Settings.Global.putInt(cr, "adb_wifi_enabled", 1)
                    Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1)
                    Settings.Global.putLong(cr, "adb_allowed_connection_time", 0L)
                    ZoeLog.log(
                        ctx, "shizuku", "switched Wireless debugging on to restart the server; " +
                                "reads back adb_wifi_enabled=" +
                                Settings.Global.getInt(cr, "adb_wifi_enabled", -1)
                    )
                } catch (t: Throwable) {
                    ZoeLog.log(ctx, "shizuku", "could not switch Wireless debugging on: $t")
                }
            } else {
                ZoeLog.log(
                    ctx, "shizuku", "not switching Wireless debugging on: " + when {
                        !canSwitchOn -> "zoe cannot (Android below 13, or no WRITE_SECURE_SETTINGS)"
                        else -> "the setting already reads on"
                    }
                )
            }

            // The wait is 8 s when Zoe may switch Wireless debugging on itself, and 4 s otherwise.
            val port = connectPort(ctx, if (canSwitchOn) 8000L else 4000L) // mDNS
            ZoeLog.log(
                ctx, "shizuku", "looked for the Wireless debugging port by mDNS: " +
                        "${if (port > 0) "found $port" else "NOT found"} after " +
                        "${System.currentTimeMillis() - t0} ms"
            )
            if (port <= 0) {
                ZoeLog.log(
                    ctx, "shizuku",
                    "server not running and no connect port: START FAILED at the port step (${startState(ctx, canSwitchOn)})"
                )
                return false
            }

            val out = StringBuilder()
            try {
                AdbClient("127.0.0.1", port, key()).use { client ->
                    client.connect()
                    client.shellCommand(Starter.getInternalCommand()) { chunk ->
                        out.append(String(chunk))
                    }
                }
            } catch (t: Throwable) {
                ZoeLog.log(ctx, "shizuku", "start command failed: $t")
                return false
            }
            // Starter output is logged on one line, with newlines turned into '|' and at most 600
            // chars.
            ZoeLog.log(ctx, "shizuku", "starter said: ${out.toString().trim().replace('\n', '|').take(600)}")
            ShizukuSettings.setLastLaunchMode(1)

            // confirm the server came up (the binder may take a while)
            repeat(WAIT_SERVER_MS / 250) {
                if (running()) {
                    ZoeLog.log(
                        ctx, "shizuku", "server running, version ${Shizuku.getVersion()}, " +
                                "uid ${Shizuku.getUid()} (START OK after ${System.currentTimeMillis() - t0} ms)"
                    )
                    connected(ctx)
                    return true
                }
                Thread.sleep(250)
            }
            ZoeLog.log(ctx, "shizuku", "server started but did not reach zoe within ${WAIT_SERVER_MS / 1000} s")
            return false
        }
    }

    /** The state of the device at the moment of a start attempt, for the log. */
    private fun startState(ctx: Context, canSwitchOn: Boolean): String = try {
        val cr = ctx.contentResolver
        val um = ctx.getSystemService(UserManager::class.java)
        val unlocked = um?.isUserUnlocked
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val wifi = cm?.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(
            NetworkCapabilities.TRANSPORT_WIFI
        )
        val uptime = SystemClock.elapsedRealtime() / 1000
        val wifiAdb = Settings.Global.getInt(cr, "adb_wifi_enabled", -1)
        val usbAdb = Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1)
        "up ${uptime} s, unlocked=$unlocked, on Wi-Fi=$wifi, adb_wifi_enabled=$wifiAdb, " +
                "adb_enabled=$usbAdb, canSwitchOn=$canSwitchOn, paired=${isPaired()}, " +
                "android=${Build.VERSION.SDK_INT}"
    } catch (t: Throwable) {
        "state unreadable: $t"
    }

    /**
     * The app's own callers of this frame, for the log. Skips this object's
     * own frames and keeps at most three.
     */
    private fun callers(): String {
        // Frames of this object, including its lambdas and nested classes, share the prefix and
        // are dropped. The list is empty when only library or thread frames called in.
        val frames = Throwable().stackTrace
            .filter { it.className.startsWith("com.zenvilix.zoe") && !it.className.startsWith("com.zenvilix.zoe.ZoeShizuku") }
        return frames.take(3).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}" }
            .ifEmpty { "a background thread" }
    }

    /**
     * Removes the notices that offer the deeper scan. Runs on connecting and
     * whenever the server is already there (running()).
     */
    fun dropOffNotes(ctx: Context) {
        try {
            Alerts.resolved(ctx, 4801, 4802)
        } catch (t: Throwable) {
            ZoeLog.log(ctx, "shizuku", "could not remove old notices: $t")
        }
    }

    private fun connected(ctx: Context) {
        try {
            // the notice offers the deeper scan: it is connected now, so it goes
            dropOffNotes(ctx)
            // a restart after the helper went down stays quiet
            if (reviving.get()) return
            ScanStore.clearPartialNote(ctx)
            // run the deep scan now instead of waiting for the next automatic one
            val sp = Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            sp.edit().putLong("lastAutoScan", 0).apply()
            ZoeWatchService.update(ctx, "Deeper scan connected. Checking now.")
            ScanWorker.scanNow(ctx, "zoe_connected_scan")
        } catch (t: Throwable) {
            ZoeLog.log(ctx, "shizuku", "after connect: $t")
        }
    }

    /** Runs a shell command as shell and returns stdout. */
    fun run(ctx: Context, cmd: String, timeoutSec: Long = 20): String {
        val t0 = System.currentTimeMillis()
        try {
            // Shizuku.newProcess is not public; it is reached by reflection.
            val m = Shizuku::class.java.getDeclaredMethod(
                "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
            )
            m.isAccessible = true
            // newProcess(cmd, env, dir)
            val out: String
            val err: String
            @Suppress("PrivateApi") run {
                val process = m.invoke(
                    null,
                    arrayOf("sh", "-c", cmd),
                    null,
                    null
                ) as Process
                // there is nothing to send on stdin
                process.outputStream.close()
                var o = ""
                var e = ""
                // stdout and stderr on separate threads: read one after the other, a
                // full pipe can leave the process blocked writing
                val tOut = Thread {
                    o = try {
                        process.inputStream.bufferedReader().use { it.readText() }
                    } catch (t: Throwable) {
                        ""
                    }
                }.apply { start() }
                val tErr = Thread {
                    e = try {
                        process.errorStream.bufferedReader().use { it.readText() }
                    } catch (t: Throwable) {
                        ""
                    }
                }.apply { start() }
                // Only the stdout reader decides the timeout: if it is still reading after
                // timeoutSec, the process is destroyed and the call throws. Stderr gets at most 2
                // s more, so err may come back empty or cut short.
                tOut.join(timeoutSec * 1000)
                tErr.join(2000)
                if (tOut.isAlive) {
                    process.destroy(); throw IllegalStateException("no answer within $timeoutSec s")
                }
                // join() makes the reader threads' writes visible here.
                out = o
                err = e
            }
            // At most 240 chars of stderr, kept on one line for the log.
            val errLine = err.trim().replace('\n', ' ').take(240)
            if (errLine.isNotEmpty()) ZoeLog.log(
                ctx, "shizuku", "done in ${System.currentTimeMillis() - t0} ms " +
                        "(${out.length} chars, err: $errLine): ${cmd.take(70)}"
            )
            else ZoeLog.log(
                ctx, "shizuku",
                "done in ${System.currentTimeMillis() - t0} ms (${out.length} chars): ${cmd.take(70)}"
            )
            return out
        } catch (t: Throwable) {
            // Reflection wraps errors from newProcess in InvocationTargetException. The inner
            // exception is logged and rethrown so callers see the real failure.
            val cause = (t as? InvocationTargetException)?.targetException ?: t
            ZoeLog.log(
                ctx, "shizuku",
                "FAILED after ${System.currentTimeMillis() - t0} ms: ${cmd.take(70)}: $cause"
            )
            throw cause
        }
    }

    /**
     * Returns null when not Pro or when the server is down. The returned function uses the default
     * 20 s timeout.
     */
    fun shell(ctx: Context): ((String) -> String)? =
        if (ZoePrefs.isPro(ctx) && running()) ({ cmd: String -> run(ctx, cmd) }) else null

    /**
     * Keep the server alive: if Zoe is Pro and paired but the server went
     * down, start it again.
     */
    fun keepAlive(ctx: Context) {
        try {
            // Failures are only logged, so a periodic caller never sees an exception.
            if (ZoePrefs.isPro(ctx) && isPaired() && !running()) ensureRunning(ctx)
        } catch (t: Throwable) {
            ZoeLog.log(ctx, "shizuku", "keep-alive failed: $t")
        }
    }
}
