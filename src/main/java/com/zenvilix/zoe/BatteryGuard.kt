package com.zenvilix.zoe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.app.NotificationCompat

/**
 * Two safeguards so the background checks never quietly drain the battery:
 *  - Low-battery stop: App watch is held when the charge is at or below 20% and
 *    released once a later check sees it above 25%; in between, the current state is
 *    kept, so a charge hovering around one threshold does not flap stop/start.
 *    ZoePrefs.lowBatteryStop switches the stop off entirely.
 *  - Own-use guard (Pro): zoe's own battery use is read from `dumpsys batterystats
 *    --charged` over the Shizuku shell and compared with ZoePrefs.appWatchLimit
 *    (percent of the battery per hour). Over the limit, App watch and Upload guard are
 *    slowed down first; still over, they are paused. Both steps write zoe's log and
 *    post a notification. The user can turn them back on for one hour, during which
 *    the guard keeps measuring but does not trip.
 */
object BatteryGuard {

    private const val LOW_STOP = 20
    private const val LOW_RESUME = 25
    private const val HOUR = 3_600_000L

    private fun prefs(ctx: Context) = Store.of(ctx).getSharedPreferences("", Context.MODE_PRIVATE)

    /** Non-null reason while App watch is paused by the guard. */
    fun tripped(ctx: Context): String? = prefs(ctx).getString("guardTripped", null)

    /** True after a first-step slowdown: App watch still runs, but slowed down. */
    fun slowed(ctx: Context): Boolean = prefs(ctx).getBoolean("guardSlowed", false)

    /**
     * The user chose to keep going: clears the pause, the slowdown and the samples, and
     * grants one hour in which the guard measures but does not trip.
     */
    fun reviewed(ctx: Context) {
        val until = System.currentTimeMillis() + HOUR
        prefs(ctx).edit()
            .remove("guardTripped")
            .putBoolean("guardSlowed", false)
            .remove("guardSamples")
            .putLong("guardOverrideUntil", until).apply()
        ZoeLog.log(ctx, "guard", "OVERRIDE by tap: App watch, Upload guard and fast scans " +
            "back on for one hour (limit ${ZoePrefs.appWatchLimit(ctx)}% per hour)")
        ScanWorker.apply(ctx)
    }

    /**
     * Returns true while App watch must hold off because the battery is low (stop at
     * ≤20%, resume only above 25%). Always false when ZoePrefs.lowBatteryStop is off.
     */
    @Synchronized
    fun lowBatteryHold(ctx: Context): Boolean = runCatching {
        val was = prefs(ctx).getBoolean("lowBattHeld", false)
        if (!ZoePrefs.lowBatteryStop(ctx)) {
            if (was) {
                prefs(ctx).edit().putBoolean("lowBattHeld", false).apply()
                ZoeLog.log(ctx, "guard", "low-battery stop switched off by the user: App watch may run")
            }
            return@runCatching false
        }
        val intent = ctx.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return@runCatching was
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (level < 0 || scale <= 0) return@runCatching was
        val pct = level * 100 / scale
        // Hysteresis: stop only when the charge is AT or below 20, resume only when
        // strictly above 25, and keep the current state anywhere inside the band.
        val now = when {
            pct <= LOW_STOP -> true
            pct > LOW_RESUME -> false
            else -> was
        }
        if (now != was) {
            prefs(ctx).edit().putBoolean("lowBattHeld", now).apply()
            ZoeLog.log(ctx, "guard", if (now)
                "LOW BATTERY ($pct%): App watch is off until the battery is above $LOW_RESUME%"
            else "battery is $pct%: App watch can run again")
            if (now && ZoePrefs.isPro(ctx) && ZoePrefs.appWatch(ctx)) {
                tell(ctx, "App watch is off while your battery is low",
                    "Your battery is at $pct%. App watch is off until it is above " +
                        "$LOW_RESUME%. You can switch this stop off in Settings.")
            }
        }
        now
    }.getOrElse { ZoeLog.log(ctx, "guard", "low-battery check failed: $it"); false }

    /** Sample zoe's own battery-stats usage and enforce the App watch limit. */
    @Synchronized
    fun check(ctx: Context) = runCatching {
        if (!ZoePrefs.isPro(ctx) || tripped(ctx) != null) return@runCatching
        val now = System.currentTimeMillis()
        // Stored samples are "time:mAh" pairs; only the last 75 minutes are kept, and
        // at most one sample is taken per 5 minutes.
        val samples = prefs(ctx).getString("guardSamples", "").orEmpty()
            .split(";").mapNotNull {
                val f = it.split(":"); if (f.size == 2) f[0].toLongOrNull()?.let { t ->
                    f[1].toDoubleOrNull()?.let { v -> t to v } } else null
            }.filter { now - it.first <= 75 * 60_000L }
        if (samples.isNotEmpty() && now - samples.last().first < 5 * 60_000L) return@runCatching
        // Needs the Shizuku shell; without it, skip.
        val shell = ZoeShizuku.shell(ctx) ?: return@runCatching
        val uid = android.os.Process.myUid() % 100000
        // batterystats names an app's uid by user and app id, e.g. u0a123 for 10123 on user 0.
        val who = "u${android.os.Process.myUid() / 100000}a${uid - android.os.Process.FIRST_APPLICATION_UID}"
        val out = shell("dumpsys batterystats --charged ${ctx.packageName} 2>/dev/null | " +
            "awk '/Capacity:/ && !c {print; c=1} /UID $who:/ && !u {print; getline; print; u=1}'")
        val capacity = Regex("Capacity: ([0-9.]+)").find(out)?.groupValues?.get(1)?.toDoubleOrNull()
        val own = Regex("UID $who: ([0-9.]+)").find(out)?.groupValues?.get(1)?.toDoubleOrNull()
        val screen = Regex("\\bscreen=([0-9.]+)").find(out)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
        if (capacity == null || own == null || capacity <= 0) {
            ZoeLog.log(ctx, "guard", "could not read zoe's battery use"); return@runCatching
        }
        // zoe's own use without the screen share attributed to it.
        val ownApp = (own - screen).coerceAtLeast(0.0)
        val prior = if (samples.isNotEmpty() && ownApp < samples.last().second) {
            // A reading below the last sample means the stats were reset; start over
            // instead of computing a negative drain.
            emptyList()
        } else samples
        val used = ownApp - (prior.firstOrNull()?.second ?: ownApp)   // mAh over the window, 0 without a baseline
        val pctBattery = 100.0 * used / capacity
        // Store the sample before acting on it.
        prefs(ctx).edit().putString("guardSamples",
            (prior + (now to ownApp)).joinToString(";") { "${it.first}:${it.second}" }).apply()
        ZoeLog.log(ctx, "guard", "zoe's own use %.1f mAh since charge, %.2f%% of battery in the last hour (slowed=${slowed(ctx)})".format(ownApp, pctBattery))
        val limit = ZoePrefs.appWatchLimit(ctx)
        // Manual override hour: zoe still measures, but does not trip until it ends.
        val overrideUntil = prefs(ctx).getLong("guardOverrideUntil", 0L)
        if (now < overrideUntil) {
            ZoeLog.log(ctx, "guard", "override running until the hour ends, not tripping (%.2f%% so far, limit $limit%%)".format(pctBattery))
            return@runCatching
        } else if (overrideUntil != 0L) {
            prefs(ctx).edit().remove("guardOverrideUntil").apply()
            ZoeLog.log(ctx, "guard", "override hour ended: %.2f%% used, limit $limit%% -> ${if (pctBattery > limit) "off again" else "stays on"}".format(pctBattery))
        }
        if (pctBattery > limit) {
            if (!slowed(ctx)) {
                // Step 1: slow down, do not stop; App watch and Upload guard keep watching.
                val why = ("zoe used %.1f%% of your battery within an hour (limit $limit%%). " +
                    "App watch and Upload guard were slowed down to save battery, but are still " +
                    "watching. If drain stays over $limit%%, zoe will pause them.").format(pctBattery)
                // Restart the samples so the slowed phase is measured from its own baseline.
                prefs(ctx).edit().putBoolean("guardSlowed", true).remove("guardSamples").apply()
                ZoeLog.log(ctx, "guard", "STEP 1 SLOWED: $why")
                tell(ctx, "zoe slowed its checks to save battery", why)
                ScanWorker.apply(ctx)
            } else {
                // Step 2: still over the limit while slowed down; pause App watch and Upload guard.
                val why = ("Even after slowing down, zoe used %.1f%% of your battery within an hour " +
                    "(limit $limit%%). App watch, Upload guard, and scans faster than 15 minutes " +
                    "are paused.").format(pctBattery)
                prefs(ctx).edit().putString("guardTripped", why).putBoolean("guardSlowed", false).apply()
                ZoeLog.log(ctx, "guard", "STEP 2 PAUSED: $why")
                tell(ctx, "zoe paused App watch and Upload guard", why + " You can turn them back on for another hour in Settings.")
                ScanWorker.apply(ctx)
            }
        }
    }.getOrElse { ZoeLog.log(ctx, "guard", "check failed: $it") }

    private fun tell(ctx: Context, title: String, why: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("zoe_guard", "Battery guard",
                NotificationManager.IMPORTANCE_HIGH))
            Alerts.record(ctx, 4815, title, why)
            nm.notify(4815, NotificationCompat.Builder(ctx, "zoe_guard")
                .setSmallIcon(R.drawable.ic_stat_zoe).setContentTitle(title)
                .setContentText(why).setStyle(NotificationCompat.BigTextStyle().bigText(why))
                .setAutoCancel(true).setContentIntent(Alerts.tap(ctx, 7)).build())
        } catch (e: Exception) {
            ZoeLog.log(ctx, "guard", "notification failed: $e")
        }
    }
}
