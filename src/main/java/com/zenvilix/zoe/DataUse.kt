/*
 * Reads how many bytes each app sent and received, split by Wi-Fi, mobile and background, and
 * turns those counts into text for the app. read and sevenDayBreakdown both first pass the
 * usage-access check in allowed. They then call window, which adds the system's network summary
 * entries into one Totals per uid. lines and line format a Report for one uid. alert works apart
 * from the counts: it filters findings by their reason text, tells about each app at most once a
 * day using dated marks, records one alert per app and posts a single combined notification.
 */
package com.zenvilix.zoe

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DataUse {
    /**
     * Milliseconds in a day; read uses it to build rolling windows, and window uses it to log a
     * whole-day count.
     */
    private const val DAY = 86_400_000L

    const val NOTE_UPLOAD = 10_000_000L
    const val BIG_UPLOAD = 100_000_000L

    /**
     * Byte sums for one uid. tx and rx add Wi-Fi and mobile together, and bgTx and bgRx are filled
     * only from default-state entries.
     */
    class Totals {
        var wifiTx = 0L; var wifiRx = 0L
        var mobTx = 0L; var mobRx = 0L
        var bgTx = 0L; var bgRx = 0L
        val tx get() = wifiTx + mobTx
        val rx get() = wifiRx + mobRx
    }

    /**
     * uid to Totals for the rolling last 24 hours and last 7 days, both ending at the moment read
     * ran.
     */
    class Report(
        val day: Map<Int, Totals>,
        val week: Map<Int, Totals>
    )

    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this uid and package; any
     * exception is logged and counts as not allowed.
     */
    fun allowed(ctx: Context): Boolean = try {
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        ZoeLog.log(ctx, "data", "usage access check failed: $e")
        false
    }

    // Pro only: one notification about apps that uploaded in the background,
    // plus one recorded alert per app.
    fun alert(ctx: Context, findings: List<Finding>) {
        try {
            if (!ZoePrefs.isPro(ctx)) return
            val marks = Store.of(ctx).getSharedPreferences("zoe_data_alerts", Context.MODE_PRIVATE)
            // marks are cleared when the day changes, so each app is told about once a day
            val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            // A new day wipes every mark before any is read, so marks from the day before cannot
            // suppress today's alerts.
            if (marks.getString("day", "") != today)
                marks.edit().clear().putString("day", today).apply()

            val lines = mutableListOf<Triple<Boolean, String, Finding>>() // big?, what happened, finding
            for (f in findings) {
                val pkg = AppFacts.pkgOf(f) ?: ""
                if (ZoeIgnore.isIgnored(ctx, f)) continue
                // apps exempted from upload alerts are skipped
                if (pkg.isNotBlank() && UploadGuard.exempt(ctx, pkg)) continue
                // Only findings with a reason starting "sending information" become lines, and
                // only the first such reason is used.
                val reason = f.reasons.firstOrNull { it.startsWith("sending information") } ?: continue
                val big = reason.contains("a lot of it")
                // The key is the package, or the title when there is none, plus " big" for big
                // uploads; an app told of a normal upload, "com.x", can still be told once of a
                // big one, "com.x big", the same day.
                val mark = "${if (pkg.isBlank()) f.title else pkg}${if (big) " big" else ""}"
                if (marks.getBoolean(mark, false)) continue
                // The mark is saved as soon as the app qualifies, before anything is posted.
                marks.edit().putBoolean(mark, true).apply()
                // Takes the shortest text between ": " and " uploaded"; for "...: 12 MB
                // uploaded..." this gives "12 MB", and it gives an empty string when the reason
                // has no match.
                val bytes = Regex(": (.+?) uploaded").find(reason)?.groupValues?.get(1) ?: ""
                val name = ZoeNames.display(ctx, f)
                lines.add(Triple(big, "$name: $bytes${if (big) " (a big deal)" else ""}", f))
            }
            // Descending on a Boolean puts big entries first, and the sort keeps the input order
            // within each group.
            val ordered = lines.sortedByDescending { it.first }
            // With nothing new, no channel is created and nothing is posted.
            if (ordered.isEmpty()) return

            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(
    "zoe_data", "Apps sending while you are not watching", NotificationManager.IMPORTANCE_DEFAULT))
            // One notification with a line for every app.
            val title = "Sending information while you are not watching"
            
            val text = "Uploaded in the background in the last 24 hours:\n" +
                    ordered.joinToString("\n") { it.second }
            // Records run in reverse of the shown order. Each body adds the finding's other
            // reasons one per line, with a leading newline only when there are any.
            for ((_, line, f) in ordered.asReversed())
                Alerts.record(ctx,4820,"$title: ${ZoeNames.display(ctx, f)}",
                    line + " uploaded in the background in the last 24 hours." +
                        (f.reasons.filter { !it.startsWith("sending information") }
                            .takeIf { it.isNotEmpty() }?.joinToString("\n", "\n", "") ?: ""),
                    AppFacts.pkgOf(f) ?: "",ScanStore.key(f))
            // A fixed id means each call replaces the earlier notification instead of adding
            // another. The collapsed text joins lines with commas, and the expanded text shows one
            // per line.
            nm.notify(4820, NotificationCompat.Builder(ctx, "zoe_data")
                .setSmallIcon(R.drawable.ic_stat_zoe)
                .setContentTitle(title)
                .setContentText(ordered.joinToString { it.second })
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(Alerts.tap(ctx, 8))
                .build())
            ZoeLog.log(ctx, "data", "alert: ${ordered.joinToString { it.second }}")
        } catch (e: Exception) { ZoeLog.log(ctx, "data", "alert failed: $e") }
    }

    fun size(ctx: Context, bytes: Long): String =
        Formatter.formatShortFileSize(ctx, bytes)

    /**
     * Returns null when access is off (with a message) or both windows are empty; window errors
     * can be added even when a Report is returned.
     */
    fun read(ctx: Context, errors: MutableList<String>): Report? {
        if (!allowed(ctx)) {
            errors.add("Data used by each app not read: Usage access is off (Settings in zoe, Permissions).")
            return null
        }
        val now = System.currentTimeMillis()
        val day = window(ctx, now - DAY, now, errors)
        val week = window(ctx, now - 7 * DAY, now, errors)
        if (day.isEmpty() && week.isEmpty()) return null
        return Report(day, week)
    }

    private fun window(ctx: Context, from: Long, to: Long, errors: MutableList<String>): Map<Int, Totals> {
        val out = HashMap<Int, Totals>()
        // Without the service, returns an empty map and adds no error message.
        val nsm = ctx.getSystemService(NetworkStatsManager::class.java) ?: return out
        var fg = 0; var bg = 0; var other = 0
        for (type in intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
            val wifi = type == ConnectivityManager.TYPE_WIFI
            try {
                // A null summary skips that network type without a message.
                val stats = nsm.querySummary(type, null, from, to) ?: continue
                try {
                    // One Bucket is reused; getNextBucket overwrites it, so its values go into
                    // Totals before the next call.
                    val b = NetworkStats.Bucket()
                    while (stats.hasNextBucket()) {
                        stats.getNextBucket(b)
                        // One uid can show up in many entries across states and types, so its
                        // values are added up; Wi-Fi tx 300 plus mobile tx 200 gives tx 500.
                        val t = out.getOrPut(b.uid) { Totals() }
                        if (wifi) { t.wifiTx += b.txBytes; t.wifiRx += b.rxBytes }
                        else { t.mobTx += b.txBytes; t.mobRx += b.rxBytes }
                        // The fg, bg and other counters feed only the log line.
                        when (b.state) {
                            NetworkStats.Bucket.STATE_DEFAULT -> {
                                t.bgTx += b.txBytes; t.bgRx += b.rxBytes; bg++
                            }
                            NetworkStats.Bucket.STATE_FOREGROUND -> fg++
                            else -> other++ // counted, but not split: not claimed as background
                        }
                    }
                } finally { stats.close() }
            } catch (e: Exception) {
                // One type can fail alone. Do not kill the other.
                errors.add("${if (wifi) "Wi-Fi" else "Mobile"} data counts not read: ${e.message ?: e}")
            }
        }
        // Integer division: a 24-hour window logs 1, while the partial "Today" window logs 0.
        ZoeLog.log(ctx, "data", "counts for ${(to - from) / DAY} day(s): ${out.size} apps, " +
            "entries background=$bg foreground=$fg unsplit=$other")
        return out
    }

    // Lines describing one app's data use over the last day and week.
    fun lines(ctx: Context, r: Report, uid: Int): List<String> {
        val out = mutableListOf<String>()
        // A window with zero bytes adds no line, so the list can hold zero, one or two lines.
        r.day[uid]?.takeIf { it.tx + it.rx > 0 }?.let { out.add(line(ctx, "Data, last 24 hours", it)) }
        r.week[uid]?.takeIf { it.tx + it.rx > 0 }?.let { out.add(line(ctx, "Data, last 7 days", it)) }
        return out
    }

    private fun line(ctx: Context, label: String, t: Totals): String =
        "$label: sent ${size(ctx, t.tx)}, received ${size(ctx, t.rx)} " +
            "(Wi-Fi ${size(ctx, t.wifiTx + t.wifiRx)}, mobile ${size(ctx, t.mobTx + t.mobRx)}). " +
            "In the background: sent ${size(ctx, t.bgTx)}, received ${size(ctx, t.bgRx)}."

    // Seven days broken down on the calendar: Today, Yesterday, and the five before.
    data class DayUse(val dayLabel: String, val tx: Long, val rx: Long, val bgTx: Long, val bgRx: Long)
    /**
     * totalTx and totalRx add up only the days kept in days.
     */
    data class AppWeek(
        val pkg: String, val label: String,
        val totalTx: Long, val totalRx: Long, val days: List<DayUse>
    )

    fun sevenDayBreakdown(ctx: Context): List<AppWeek> {
        if (!allowed(ctx)) return emptyList()
        val cal = Calendar.getInstance()
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("EEE MMM d", Locale.US)
        /**
         * Each start is local midnight daysAgo days back, built from now each time.
         */
        val windows = (0 until 7).map { daysAgo ->
            // Today runs up to now; earlier days end at the following midnight.
            val end = if (daysAgo == 0) now else run {
                cal.timeInMillis = now
                cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
                // For daysAgo 2 the start is midnight two days back and the end is midnight one
                // day back; for daysAgo 1 the end is today's midnight.
                cal.add(Calendar.DAY_OF_YEAR, -(daysAgo - 1)); cal.timeInMillis
            }
            // The calendar is reset to now because working out the end moved it.
            cal.timeInMillis = now
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
            val start = cal.timeInMillis
            val label = when (daysAgo) {
                // Older days show weekday, month and day of month in US English.
                0 -> "Today"; 1 -> "Yesterday"; else -> fmt.format(Date(start))
            }
            Triple(label, start, end)
        }
        val errs = mutableListOf<String>()
        val perDay = windows.map { (label, s, e) -> label to window(ctx, s, e, errs) }
        /**
         * Every uid with counts on any of the seven days.
         */
        val uids = perDay.flatMap { it.second.keys }.toSet()
        val pm = ctx.packageManager
        val out = mutableListOf<AppWeek>()
        for (uid in uids) {
            // A uid shared by several packages is listed under its first package; a uid with no
            // package is skipped.
            val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: continue
            // Falls back to the package name when the label cannot be loaded.
            val label = try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                catch (e: Exception) { pkg }
            var totSent = 0L; var totReceived = 0L
            val days = mutableListOf<DayUse>()
            for ((dayLabel, byUid) in perDay) {
                val t = byUid[uid] ?: continue
                // Days under 1024 bytes in total are dropped and do not count toward the totals;
                // 600 sent plus 500 received makes 1100, which is kept.
                if (t.tx + t.rx < 1024) continue
                totSent += t.tx; totReceived += t.rx
                days.add(DayUse(dayLabel, t.tx, t.rx, t.bgTx, t.bgRx))
            }
            // Each kept day already holds at least 1024 bytes, so any app with one kept day
            // passes.
            if (totSent + totReceived >= 1024) out.add(AppWeek(pkg, label, totSent, totReceived, days))
        }
        /**
         * Largest combined sent plus received comes first.
         */
        return out.sortedByDescending { it.totalTx + it.totalRx }
    }
}
