package com.zenvilix.zoe

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Runs the scheduled background scans and reports their results to the
 * watch service's status line.
 */
class ScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = scan(applicationContext)

    companion object {
        // Unique work name of the periodic schedule, which runs at the
        // scheduler's 15 minute floor.
        private const val NAME = "zoe_auto_scan"

        /**
         * Brings the watch service in line with the settings, turns off the
         * bundled Shizuku boot receiver, and sets or cancels the periodic
         * schedule once the app has been unlocked.
         */
        fun apply(ctx: Context) {
            ZoeWatchService.sync(ctx)
            // Turn off the bundled Shizuku boot receiver.
            try {
                // DONT_KILL_APP keeps the app's process alive while the component state changes. A
                // failure is only logged, and the rest of apply still runs.
                ctx.packageManager.setComponentEnabledSetting(
                    ComponentName(ctx, "moe.shizuku.manager.receiver.BootCompleteReceiver"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            } catch (e: Exception) {
                ZoeLog.log(ctx, "shizuku", "could not set the boot receiver: $e")
            }
            // The scheduler only runs once the app is unlocked; until then
            // zoe's own timer scans.
            if (!Store.unlocked(ctx)) {
                ZoeLog.log(ctx, "auto", "not unlocked yet: zoe's own timer scans until then")
                return
            }
            val wm = WorkManager.getInstance(ctx)
            // The recurring schedule exists only once the first run is finished.
            if (ZoeWatchService.onboarded(ctx)) {
                // UPDATE changes an existing schedule under this name in place rather than adding
                // a second one.
                wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequest.Builder(ScanWorker::class.java,
                        15, TimeUnit.MINUTES).build())
                ZoeLog.log(ctx, "auto",
                    "15 minute keep-awake schedule set" + if (ZoeWatchService.records(ctx))
                        ", records every ${ZoePrefs.intervalText(ZoeWatchService.recordEvery(ctx))}" else "")
            } else {
                wm.cancelUniqueWork(NAME)
                ZoeLog.log(ctx, "auto", "schedule off (first run not finished)")
            }
        }

        /**
         * Run one scan right now: queued as unique one-time work while the app
         * is unlocked, otherwise (or when the scheduler fails) run directly on
         * a thread.
         */
        fun scanNow(ctx: Context, name: String) {
            val app = ctx.applicationContext
            // While locked, the scheduler is not used at all and the scan runs on the thread
            // below.
            if (Store.unlocked(app)) {
                try {
                    WorkManager.getInstance(app).enqueueUniqueWork(name,
                        // KEEP: a scan already queued under this name is not
                        // replaced.
                        ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequest.Builder(ScanWorker::class.java).build())
                    // A queued scan must not also run directly, so the thread below is skipped.
                    return
                } catch (e: Exception) {
                    ZoeLog.log(app, "auto", "scheduler not ready, scanning directly: $e")
                }
            }
            // Scan right here on a thread, holding a partial wake lock for up
            // to 3 minutes.
            Thread {
                val lock = app.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zoe:scan")
                try {
                    // The lock expires by itself after 180,000 ms (3 minutes), even if the scan is
                    // still running.
                    lock.acquire(180_000)
                    // runBlocking is used because scan suspends and this is a plain thread, not a
                    // coroutine.
                    runBlocking { ScanWorker.scan(app) }
                } catch (e: Throwable) {
                    ZoeLog.log(app, "auto", "direct scan FAILED: $e")
                } finally {
                    // The timeout may already have released the lock, so it is released only while
                    // still held.
                    if (lock.isHeld) lock.release()
                }
            }.start()
        }

        private fun backgroundBluetoothOk(ctx: Context, p: String) =
            ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

        /**
         * Can a background scan sweep Bluetooth? It needs background location
         * and, on Android 12 and later, the Bluetooth scan permission; without
         * them the background scan skips Bluetooth.
         */
        internal fun backgroundBluetooth(ctx: Context): Boolean =
            backgroundBluetoothOk(ctx, "android.permission.ACCESS_BACKGROUND_LOCATION") &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    backgroundBluetoothOk(ctx, "android.permission.BLUETOOTH_SCAN"))

        // Every skip returns success. Only exceptions inside the try ask for a retry. Exceptions
        // from the steps before it propagate to the caller.
        suspend fun scan(ctx: Context): Result {
                ZoeLog.log(ctx, "auto", "background scan started")
                ZoeWatchService.sync(ctx)
                if (!ZoeWatchService.records(ctx)) {
                    ZoeLog.log(ctx, "auto", "heartbeat only (Background scan is off)")
                    return Result.success()
                }
                val prefs = Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
                // Skip when the last scan was within 90% of the record interval.
                val sinceAuto = System.currentTimeMillis() - prefs.getLong("lastAutoScan", 0)
                // recordEvery is multiplied by 54,000 ms, which is 90% of a minute. With 60, the
                // threshold is 3,240,000 ms (54 minutes). A missing lastAutoScan reads as 0, so
                // the first scan is never skipped here.
                if (sinceAuto < ZoeWatchService.recordEvery(ctx) * 54_000L) {
                    ZoeLog.log(ctx, "auto", "skipped: scanned ${sinceAuto / 1000} s ago")
                    return Result.success()
                }
                // Re-entrancy guard: skip when another scan started within the
                // last 5 minutes.
                val sinceStart = System.currentTimeMillis() - prefs.getLong("autoStarted", 0)
                if (sinceStart < 5 * 60_000L) {
                    ZoeLog.log(ctx, "auto", "skipped: a scan started ${sinceStart / 1000} s ago")
                    return Result.success()
                }
                // The start is stamped before any sweep begins, so a second scan arriving during
                // this one sees it and skips.
                prefs.edit().putLong("autoStarted", System.currentTimeMillis()).apply()

                try {
                    // Collect error notes per scanner, best effort: one failing scan must
                    // never lose the others.
                    val errors = Collections.synchronizedList(mutableListOf<String>())
                    // Best-effort deeper access through Shizuku; without it some
                    // checks are partial.
                    val shell = ZoeShizuku.shell(ctx)
                    if (shell == null) {
                        ZoeLog.log(ctx, "auto",
                            "deeper access OFF: hardware IDs, camera ports and the app check will be partial")
                        // The helper-off notice goes only to pro users who have paired.
                        if (ZoePrefs.isPro(ctx) && ZoeShizuku.isPaired()) {
                            ScanStore.notifyHelperOff(ctx)
                        }
                    }
                    // Bluetooth findings of this run, null when the sweep was
                    // skipped or failed.
                    var heardBt: List<Finding>? = null
                    // Run the sweeps concurrently; a failing sweep adds a note
                    // and contributes no findings.
                    val all = coroutineScope {
                        val air = async { try { WifiApScanner(ctx, errors).scan() }
                            catch (e: Exception) { errors.add("Nearby Wi-Fi: $e"); emptyList() } }
                        val lan = async { try { LanScanner(ctx, errors, { _, _, _ -> }).scan() }
                            catch (e: Exception) { errors.add("Network sweep: $e"); emptyList() } }
                        val host = async {
                            try {
                                val list = PhoneScanner(ctx, errors).scan(shell,
                                    history = ZoePrefs.history(ctx))
                                // Note in the log when the app check runs before
                                // the first unlock.
                                if (!Store.unlocked(ctx)) {
                                    ZoeLog.log(ctx, "auto", "app check before the first unlock: ${list.size} entries")
                                }
                                list
                            } catch (e: Exception) {
                                errors.add("Phone check: $e"); emptyList()
                            }
                        }
                        // Without the background permissions, the sweep is not tried and no
                        // note is added.
                        val bt = async { bluetoothSweep(ctx, errors) }
                        // Bluetooth is awaited first so heardBt is set before the sum. It is null
                        // both when the permissions are missing and when the sweep threw.
                        heardBt = bt.await()
                        (air.await() + lan.await() + host.await() + (heardBt ?: emptyList()))
                    }
                    val prev = ScanStore.load(ctx)
                    // Without a Bluetooth sweep this run, the previous
                    // Bluetooth findings are carried over.
                    val keptBt = if (heardBt == null)
                        (prev?.findings ?: emptyList()).filter { it.source == Source.BLUETOOTH }
                    else emptyList()
                    // While locked, previous app-check findings whose titles
                    // this run did not see are carried over.
                    val seenNow = all.filter { it.source == Source.PHONE }
                        .map { it.title }.toSet()
                    val keptPhone = if (!Store.unlocked(ctx))
                        (prev?.findings ?: emptyList())
                            .filter { it.source == Source.PHONE && it.title !in seenNow }
                    else emptyList()
                    val merged = all + keptBt + keptPhone
                    // A fixed US locale keeps the stamp's form the same on every device.
                    val stamp = SimpleDateFormat("h:mm a", Locale.US).format(Date())
                    // The kept-result branch applies only with no shell, a stored result, pro and
                    // pairing. In every other case, including a first run with nothing stored, the
                    // merged result is saved.
                    if (shell == null && prev != null && ZoePrefs.isPro(ctx) && ZoeShizuku.isPaired()) {
                        // A partial run keeps the last full result instead of
                        // replacing it, noting the kept result's age.
                        val prevWhen = SimpleDateFormat("MMM d, h:mm a", Locale.US)
                            .format(Date(prev.at))
                        val aging = "Partial background check at $stamp: deeper scan was off " +
                            "(hardware IDs, camera ports, apps). Showing the last full results, " +
                            "from $prevWhen. Turn on Wireless debugging once to restore it."
                        // one aging line only: drop "partial" notes from the
                        // result being kept so repeated failed heartbeats can't
                        // stack copies. Real scanner notes are kept.
                        val kept = prev.notes.filter { !it.startsWith("Partial background check") }
                        // Passing prev.at keeps the stored time of the full result, so the aging
                        // line reports its real age.
                        ScanStore.save(ctx, prev.how, prev.findings, listOf(aging) + kept, prev.at)
                        ZoeLog.log(ctx, "auto", "partial run: kept the full result from $prevWhen instead of replacing it")
                    } else {
                        ScanStore.save(ctx, "background", merged, errors.toList())
                    }
                    // Only this run's own findings are recorded and checked for newness.
                    // Carried-over Bluetooth and app-check findings are not passed.
                    Recent.record(ctx, all)
                    val fresh = ScanStore.findNew(ctx, all, ZoePrefs.isPro(ctx))
                    // Clearing autoStarted lets the next run pass the 5-minute guard straight
                    // away; after an exception the catch below clears it too.
                    prefs.edit().putLong("lastAutoScan", System.currentTimeMillis()).putLong("autoStarted", 0).apply()
                    ZoeLog.log(ctx, "auto", "background scan done: ${all.size} items, " +
                        "${fresh.size} new, ${errors.size} notes, deeper access ${if (shell == null) "OFF" else "ON"}")
                    // The service is synced again after saving, so it reflects the new result.
                    ZoeWatchService.sync(ctx)
                    val newMsg = if (fresh.isEmpty()) "nothing new."
                        else "${fresh.size} new, open zoe to see."
                    // The degraded note depends on pairing alone, not on pro, so it can appear
                    // even when the full result was replaced.
                    val degradeMsg = if (shell == null && ZoeShizuku.isPaired())
                        " Deeper scan was off." else ""
                    ZoeWatchService.update(ctx,
                        "Last check ${ZoeWatchService.stamp()}: $newMsg$degradeMsg " +
                        "Next in about ${ZoePrefs.intervalText(ZoeWatchService.recordEvery(ctx))}.")
                    return Result.success()
                } catch (e: Exception) {
                    ZoeLog.log(ctx, "auto", "background scan FAILED: $e")
                    // A retry leaves lastAutoScan unchanged and autoStarted cleared, so the retry
                    // scans again instead of being skipped by the guard.
                    prefs.edit().putLong("autoStarted", 0).apply()
                    return Result.retry()   // let the scheduler retry the scan
                }
            }
    }
}
