package com.zenvilix.zoe

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** App options, kept in the "zoe" shared preferences. */
object ZoePrefs {
    private fun prefs(ctx: Context) =
        Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)

    // Pro when the stored switch is on or the tester unlock is active; Free otherwise.
    fun isPro(ctx: Context): Boolean =
        prefs(ctx).getBoolean("pro", false) || TesterUnlock.isActivePro(ctx)
    fun setPro(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("pro", on).apply()
        ZoeLog.log(ctx, "prefs", "mode set to ${if (on) "PRO" else "FREE"} (test switch)")
        // apply() updates the in-memory preferences at once, so ScanWorker.apply sees the new mode
        // while the disk write is still pending.
        ScanWorker.apply(ctx)   // the schedule depends on the mode
    }

    // Whether our own apps are watched too. On by default.
    fun watchOwn(ctx: Context) = prefs(ctx).getBoolean("watchOwn",true)
    fun setWatchOwn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("watchOwn", on).apply()
        ZoeLog.log(ctx, "prefs", "watching own apps ${if (on) "on" else "off"} (admin test switch)")
    }

    // Placeholder ads banner. Default ON.
    fun adsOn(ctx: Context) = prefs(ctx).getBoolean("ads", true)
    fun setAdsOn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("ads", on).apply()
        ZoeLog.log(ctx, "prefs", "placeholder ads ${if (on) "on" else "off"}")
    }
    // Show the placeholder ad on every Nth tap (default 3). 1 = every time.
    fun adEvery(ctx: Context) = prefs(ctx).getInt("adEvery2",3)
    /**
     * n is stored as given, with no range check.
     */
    fun setAdEvery(ctx: Context, n: Int) {
        prefs(ctx).edit().putInt("adEvery2",n).apply()
        ZoeLog.log(ctx, "prefs", "ad every $n taps")
    }

    // Background scans: on by default.
    fun autoScan(ctx: Context) = prefs(ctx).getBoolean("auto",true)
    fun setAutoScan(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("auto", on).apply()
        ZoeLog.log(ctx, "prefs", "background scan ${if (on) "on" else "off"}")
        ScanWorker.apply(ctx)
    }
    // Scan interval stored in MINUTES. Defaults to the old hours setting if present.
    fun autoMinutes(ctx: Context) =
        prefs(ctx).getInt("autoMinutes", prefs(ctx).getInt("autoHours", 2) * 60)  // default 2h
    /**
     * Once written, this key wins over the old "autoHours" fallback. With neither key set the
     * interval is 2 * 60 = 120 minutes; a stored autoHours of 3 reads as 180.
     */
    fun setAutoMinutes(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt("autoMinutes", m).apply()
        ZoeLog.log(ctx, "prefs", "background scan every ${intervalText(m)}")
        ScanWorker.apply(ctx)
    }
    /** Human text for some minutes: minutes below an hour, whole hours above. */
    fun intervalText(m: Int): String = when {
        // Integer division drops the remainder: 90 gives "1 h" and 150 gives "2 h". Zero and
        // negative values take the minutes branch.
        m < 60 -> "$m min"
        else -> "${m / 60} h"
    }
    /** Where the scan interval stands now, e.g. "1 h". */
    fun intervalText(ctx: Context): String = intervalText(autoMinutes(ctx))

    // App watch: off by default, with minutes (default 5) and battery limit (default 3%/h).
    fun appWatch(ctx: Context)=prefs(ctx).getBoolean("appWatch",false)
    fun setAppWatch(ctx: Context,on:Boolean){prefs(ctx).edit().putBoolean("appWatch",on).apply();ZoeLog.log(ctx,"prefs","App watch ${if(on)"on"else"off"}");ScanWorker.apply(ctx)}
    fun appWatchMinutes(ctx: Context)=prefs(ctx).getInt("appWatchMinutes",5)
    fun setAppWatchMinutes(ctx: Context,m:Int){prefs(ctx).edit().putInt("appWatchMinutes",m).apply();ZoeLog.log(ctx,"prefs","App watch every $m min");ScanWorker.apply(ctx)}
    // Battery limits offered for App watch, in percent per hour.
    val APP_WATCH_LIMITS = listOf(1, 2, 3, 5, 10)
    fun appWatchLimit(ctx: Context)=prefs(ctx).getInt("appWatchLimit",3)   // percent per hour
    /**
     * The value is stored as given and is not checked against APP_WATCH_LIMITS. Unlike the App
     * watch switch and minutes, this does not reapply the scan schedule.
     */
    fun setAppWatchLimit(ctx: Context,percent:Int){prefs(ctx).edit().putInt("appWatchLimit",percent).apply();ZoeLog.log(ctx,"prefs","App watch battery limit $percent% per hour")}
    // Stop App watch when battery falls to 20%.
    fun lowBatteryStop(ctx: Context)=prefs(ctx).getBoolean("lowBatteryStop",true)
    fun setLowBatteryStop(ctx: Context,on:Boolean){prefs(ctx).edit().putBoolean("lowBatteryStop",on).apply();ZoeLog.log(ctx,"prefs","stop App watch at 20% battery ${if(on)"on"else"off"}")}

    // Whether the limits notice was accepted; accepting also records the SDK level and time.
    fun gateOk(ctx: Context)=prefs(ctx).getBoolean("gateOk",false)
    /**
     * One edit writes gateOk, gateSdk and gateAt, so all three are saved together.
     */
    fun acceptGate(ctx: Context){prefs(ctx).edit().putBoolean("gateOk",true).putInt("gateSdk",Build.VERSION.SDK_INT).putLong("gateAt",System.currentTimeMillis()).apply();ZoeLog.log(ctx,"ui","limits notice accepted: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), mode ${if(isPro(ctx))"Pro" else "Free"}")}

    // 14-day history. On by default.
    fun history(ctx: Context)=prefs(ctx).getBoolean("history",true)
    fun setHistory(ctx: Context,on:Boolean){prefs(ctx).edit().putBoolean("history",on).apply();ZoeLog.log(ctx,"prefs","14-day history ${if(on)"on"else"off"}")}
}
