/*
 * Keeps a foreground service running with a low-importance ongoing notification, and a main-thread
 * timer that hands a round of checks to a single worker thread every minute. In each round, due()
 * decides whether a named job's interval has passed, using timestamps kept in memory, so jobs with
 * longer periods all ride on the one-minute tick. guarded() wraps each job so that a failure is
 * logged and the other jobs still run. A Wi-Fi callback, registered in onCreate and removed in
 * onDestroy, feeds the same worker. sync() starts or stops the service from the settings.
 */
package com.zenvilix.zoe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * The watcher: a foreground service with zoe's status line that runs while something needs
 * watching, and whose own timer does the periodic checks nothing else starts: App watch, the
 * battery guard, the Upload guard, the helper's keep-alive, scans before the first unlock and the
 * daily tester log upload.
 */
class ZoeWatchService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs the jobs and the Wi-Fi callback in order; `last` and `bootChecked` are
     * touched only from checks(), which always runs here, so they need no locking.
     */
    private val work = Executors.newSingleThreadExecutor()
    /**
     * Not saved anywhere, so after the service is recreated every job counts as due on its first
     * tick.
     */
    private val last = HashMap<String, Long>()
    /**
     * Limits the after-boot notice to one attempt per service instance.
     */
    private var bootChecked = false
    private var netCb: ConnectivityManager.NetworkCallback? = null

    private val tick = object : Runnable {
        override fun run() {
            // The tick is reposted without waiting for the work, so if a round runs long, later
            // rounds queue up behind it on the single thread.
            work.execute { checks(System.currentTimeMillis()) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called at once in onCreate because sync() starts the service with
        // startForegroundService, which expects startForeground promptly.
        startForeground(NOTE_ID, note(this, "zoe is watching."))
        ZoeLog.log(this, "watch", "watcher started")
        // Posting (not delaying) runs the first round right away.
        handler.post(tick)
        // If registration fails, the service keeps running without the Wi-Fi watch and netCb stays
        // null, so onDestroy skips unregistering.
        try {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    work.execute { guarded("Wi-Fi back") {
                        if (ZoePrefs.isPro(this@ZoeWatchService) && ZoeShizuku.isPaired() && !ZoeShizuku.running())
                            ScanStore.notifyWifiBack(this@ZoeWatchService)
                    } }
                }
            }
            getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), cb)
            netCb = cb
        } catch (e: Exception) {
            ZoeLog.log(this, "watch", "cannot watch Wi-Fi: $e")
        }
    }

    /**
     * The system recreates the service after killing it; the intent, possibly null, is not used.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The timer is stopped before the executor shuts down, so no tick tries to hand work to a
        // closed executor.
        handler.removeCallbacks(tick)
        netCb?.let { cb -> try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } catch (_: Exception) {} }
        work.shutdown()
        ZoeLog.log(this, "watch", "watcher stopped")
        super.onDestroy()
    }

    /** True once [minutes] have passed since [what] last ran, and marks it as run now. */
    private fun due(what: String, minutes: Long, now: Long): Boolean {
        val at = last[what]
        // With minutes = 5 and a last run at 0 ms, a check at 240,000 ms is refused and one at
        // 300,000 ms passes; the time moves only on a pass, so the interval counts from the last
        // real run.
        if (at != null && now - at < minutes * 60_000L) return false
        last[what] = now
        return true
    }

    private fun guarded(what: String, step: () -> Unit) {
        // Catches Throwable, so errors as well as exceptions are logged instead of ending the
        // round.
        try { step() } catch (t: Throwable) { ZoeLog.log(this, "watch", "$what failed: $t") }
    }

    /** One tick of the timer, on the work thread. */
    private fun checks(now: Long) {
        val ctx = this
        val pro = ZoePrefs.isPro(ctx)
        guarded("App watch") {
            if (!pro || !ZoePrefs.appWatch(ctx)) return@guarded
            val held = BatteryGuard.lowBatteryHold(ctx)
            val tripped = BatteryGuard.tripped(ctx)
            // While held, due() is never called, so the job runs on the first tick after the hold
            // ends.
            if (held || tripped != null) {
                ZoeLog.log(ctx, "watch", "App watch held: " + (tripped ?: "low battery"))
                return@guarded
            }
            // A 30-minute setting becomes 60 while the battery guard reports slowed.
            val every = ZoePrefs.appWatchMinutes(ctx).toLong() * if (BatteryGuard.slowed(ctx)) 2 else 1
            if (due("appwatch", every, now)) {
                AppWatch.sample(ctx)
                BatteryGuard.check(ctx)
            }
        }
        guarded("Upload guard") {
            // Because && short-circuits, the timer for this job only advances while pro is on.
            if (pro && due("upload", 5, now)) {
                UploadGuard.check(ctx)
                UploadGuard.holdFrozen(ctx)
            }
        }
        guarded("helper") {
            if (!due("helper", 10, now)) return@guarded
            ZoeShizuku.keepAlive(ctx)
            // Soon after a start of the phone, once: say how to bring the helper back.
            if (!bootChecked && SystemClock.elapsedRealtime() < 15 * 60_000L) {
                // Set before the conditions are tested, so the notice gets one chance within 15
                // minutes of boot, whether it is sent or not.
                bootChecked = true
                if (pro && ZoeShizuku.isPaired() && !ZoeShizuku.running()) {
                    val cm = getSystemService(ConnectivityManager::class.java)
                    // A null active network or missing capabilities counts as not on Wi-Fi.
                    ScanStore.notifyTurnOnDebugging(ctx, cm.getNetworkCapabilities(cm.activeNetwork)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
                }
            }
        }
        guarded("scan before unlock") {
            // due() comes last so the scan timer advances only while locked with recording on;
            // runBlocking holds the worker until the scan ends, delaying the jobs and ticks behind
            // it.
            if (!Store.unlocked(ctx) && records(ctx) && due("scan", recordEvery(ctx).toLong(), now))
                runBlocking { ScanWorker.scan(ctx) }
        }
        guarded("tester log") {
            // 1,440 minutes, so once a day counted from the service's first round.
            if (due("log", 24 * 60, now)) TesterUnlock.uploadLogIfAllowed(ctx)
        }
    }

    companion object {
        private const val NOTE_ID = 4900
        private const val CHANNEL = "zoe_watch"
        private const val TICK_MS = 60_000L

        private fun note(ctx: Context, text: String) = run {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created on first use and reused afterwards.
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "zoe status", NotificationManager.IMPORTANCE_LOW))
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_zoe)
                .setContentTitle("zoe")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(Alerts.tap(ctx, 0))
                .build()
        }

        /** Runs the watcher while the settings need it, and stops it otherwise. */
        fun sync(ctx: Context) {
            // && binds tighter than ||: auto-scan alone is enough; otherwise pro must be on
            // together with App watch or the Upload guard.
            val need = ZoePrefs.autoScan(ctx) ||
                ZoePrefs.isPro(ctx) && (ZoePrefs.appWatch(ctx) || UploadGuard.on(ctx))
            val intent = Intent(ctx, ZoeWatchService::class.java)
            try {
                // A failure to start or stop is logged instead of thrown.
                if (need) ContextCompat.startForegroundService(ctx, intent) else ctx.stopService(intent)
            } catch (e: Exception) {
                ZoeLog.log(ctx, "watch", "could not ${if (need) "start" else "stop"} the watcher: $e")
            }
        }

        /** The first run is finished once the limits notice was accepted. */
        fun onboarded(ctx: Context): Boolean = ZoePrefs.gateOk(ctx)

        /** Background scans record results; off means heartbeat only. */
        fun records(ctx: Context): Boolean = ZoePrefs.autoScan(ctx)

        /** Minutes between recorded scans; never under 15 while the battery guard has paused fast scans. */
        fun recordEvery(ctx: Context): Int {
            val m = ZoePrefs.autoMinutes(ctx)
            // A 5-minute setting becomes 15 while tripped; 30 stays 30.
            return if (BatteryGuard.tripped(ctx) != null) maxOf(m, 15) else m
        }

        /** Puts [text] on the status notification. */
        fun update(ctx: Context, text: String) {
            try {
                // Reusing NOTE_ID replaces the text of the foreground notification instead of
                // adding a second one.
                ctx.getSystemService(NotificationManager::class.java).notify(NOTE_ID, note(ctx, text))
            } catch (e: Exception) {
                ZoeLog.log(ctx, "watch", "status line not updated: $e")
            }
        }

        /**
         * Fixed US locale and 12-hour form, for example "3:07 PM".
         */
        fun stamp(): String = SimpleDateFormat("h:mm a", Locale.US).format(Date())
    }
}
