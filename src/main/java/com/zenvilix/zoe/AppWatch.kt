package com.zenvilix.zoe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App watch: when a phone app is online while you are not using it.
 *
 * Each look asks the deeper scan which apps are online while not on screen,
 * keeps a per-app, per-day count, and alerts on it. Ignore and allow suppress
 * the alerts, ZoeNames names them, and the log keeps what presentation hides.
 */
object AppWatch {

    const val NOTE_BASE = 5000

    /** Forgotten after two weeks of quiet, so the summary reflects now. */
    private const val KEEP = 14L * 24 * 60 * 60 * 1000

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "app_watch.txt")
    private fun prefs(ctx: Context) =
        Store.of(ctx).getSharedPreferences("zoe_appwatch", Context.MODE_PRIVATE)

    /**
     * Days follow the device's default time zone.
     */
    private fun day(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))

    /** Notification ids this sense owns. */
    fun isAppWatchNote(id: Int): Boolean = id in NOTE_BASE until NOTE_BASE + 64

    private data class Row(
        val pkg: String,
        val day: String,
        val times: Int,
        val last: Long,
        /** Who it was talking to the time it was last seen, for help identifying it. */
        val where: String,
    )

    private fun rows(ctx: Context): List<Row> = try {
        file(ctx).takeIf { it.exists() }?.readLines()
            ?.mapNotNull {
                val p = it.split('\t')
                // Lines with fewer than four fields are dropped. A bad count reads as 1, and a bad
                // time reads as 0, so that row is pruned at the next look.
                if (p.size < 4) null
                else Row(p[0], p[1], p[2].toIntOrNull() ?: 1,
                         p[3].toLongOrNull() ?: 0, p.getOrElse(4) { "" })
            } ?: emptyList()
    } catch (e: Exception) {
        ZoeLog.log(ctx, "appwatch", "could not read: $e"); emptyList()
    }

    // ===== SILENCE ===============================================================

    /**
     * Alerts for an app can be silenced for a while. Logging continues; only the
     * notification is held.
     */
    fun silence(ctx: Context, pkg: String, minutes: Int) {
        // The Long literal keeps the product from overflowing Int. 30 minutes adds 1,800,000 ms,
        // and zero or negative minutes leave the app unsilenced.
        val until = System.currentTimeMillis() + minutes * 60_000L
        prefs(ctx).edit().putLong("silence_$pkg", until).apply()
        ZoeLog.log(ctx, "appwatch",
            "SILENCED $pkg for $minutes min (until " +
            SimpleDateFormat("h:mm a", Locale.US).format(Date(until)) + ")")
    }

    fun silenceUntil(ctx: Context, pkg: String): Long =
        prefs(ctx).getLong("silence_$pkg", 0L)

    /**
     * A package never silenced stores 0, which is never later than now.
     */
    fun isSilenced(ctx: Context, pkg: String, now: Long = System.currentTimeMillis()): Boolean =
        silenceUntil(ctx, pkg) > now

    // ===== SAMPLING ==============================================================

    /** One look: which apps are online while not on screen. Alerts unless quiet or silenced. */
    @Synchronized
    fun sample(ctx: Context) {
        try {
            // With no shell, nothing is recorded or pruned for this look.
            val shell = ZoeShizuku.shell(ctx) ?: run {
                ZoeLog.log(ctx, "appwatch", "skipped: the deeper scan is not connected"); return
            }
            val errs = ArrayList<String>()
            val caught = PhoneScanner(ctx, errs).offScreenNow(shell)
            errs.forEach { ZoeLog.log(ctx, "appwatch", it) }
            val now = System.currentTimeMillis()
            val today = day(now)

            // Load, prune, record.
            val all = rows(ctx).filter { now - it.last <= KEEP }
                .associateBy { "${it.pkg} ${it.day}" }.toMutableMap()
            // The map is keyed by package and day, so each app keeps one row per day. Rows older
            // than KEEP are dropped, and the file is rewritten even when nothing was caught.
            val alert = ArrayList<Pair<PhoneScanner.Caught, Int>>()
            for (c in caught) {
                val key = "${c.pkg} $today"
                val cur = all[key]
                val n = (cur?.times ?: 0) + 1
                // The last known peer is kept when this catch has none. Tabs become spaces because
                // tab separates the fields.
                all[key] = Row(c.pkg, today, n, now,
                    c.where.ifBlank { cur?.where.orEmpty() }.replace('\t', ' '))
                if (quiet(ctx, c.pkg)) ZoeLog.log(ctx, "appwatch",
                    "${c.pkg} is ignored or allowed: logged ($n today), no alert")
                else if (isSilenced(ctx, c.pkg, now)) ZoeLog.log(ctx, "appwatch",
                    "${c.pkg} is silenced: logged ($n today), no alert")
                else alert += c to n
            }
            // Writing the whole file and then renaming means a completed rename leaves no
            // half-written file. If the rename fails, the text is copied over and the temp file is
            // removed.
            val tmp = File(Store.of(ctx).filesDir, "app_watch.tmp")
            tmp.writeText(all.values.joinToString("") {
                "${it.pkg}\t${it.day}\t${it.times}\t${it.last}\t${it.where}\n" })
            if (!tmp.renameTo(file(ctx))) { file(ctx).writeText(tmp.readText()); tmp.delete() }
            ZoeLog.log(ctx, "appwatch",
                "looked: ${caught.size} apps online while not on screen (${alert.size} alerted)")

            // Alerts go out only after the counts are saved, so a failed notification does not
            // lose the count.
            for ((c, n) in alert) tell(ctx, c, n)
        } catch (t: Throwable) {
            ZoeLog.log(ctx, "appwatch", "look failed: $t")
        }
    }

    /** Ignored trackers and allowed apps are logged but never alerted on. */
    private fun quiet(ctx: Context, pkg: String): Boolean =
        ZoeIgnore.list(ctx).any { it.key == "APP|$pkg" } || UploadGuard.exempt(ctx, pkg)

    /**
     * The morning card: who keeps showing up online while you are not using the
     * phone, most active first.
     */
    fun summary(ctx: Context): List<String> {
        val pm = ctx.packageManager
        return rows(ctx).groupBy { it.pkg }.entries.map { (pkg, r) ->
            val label = try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                        catch (e: Exception) { pkg }
            val last = r.maxBy { it.last }
            val total = r.sumOf { it.times }
            // With one row per app per day, the row count is the day count.
            val days = r.size
            "$label: caught online while not on screen $total times on $days day" +
                (if (days > 1) "s" else "") + ", last " +
                SimpleDateFormat("MMM d h:mm a", Locale.US).format(Date(last.last)) +
                (if (last.where.isBlank()) "" else ", to: ${last.where}") to total to label
        }.sortedByDescending { it.first.second }.map { it.first.first }
    }

    /** One app's record, for the tools and for readable alert text. */
    fun history(ctx: Context, pkg: String): String? {
        val r = rows(ctx).filter { it.pkg == pkg }
        // maxBy needs at least one row, so an unknown package gives null first.
        if (r.isEmpty()) return null
        val last = r.maxBy { it.last }
        val total = r.sumOf { it.times }
        val days = r.size
        return "App watch caught it online while not on screen $total times on $days day" +
            (if (days > 1) "s" else "") + " in the last 14 days, most recently " +
            SimpleDateFormat("MMM d h:mm a", Locale.US).format(Date(last.last)) +
            (if (last.where.isBlank()) "" else ", talking to: ${last.where}") + "."
    }

    // ===== ALERT ================================================================

    /**
     * Posts the alert for one catch. From the fifth time a day, or for a
     * suspicious app, it goes to the high channel; it sounds again only at the
     * 1st, 5th, 10th, 25th and 50th time.
     */
    private fun tell(ctx: Context, c: PhoneScanner.Caught, timesToday: Int) {
        try {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            val high = timesToday >= 5 || c.suspicious
            val channel = if (high) "zoe_appwatch_high" else "zoe_appwatch"
            // Recreating an existing channel does not change the importance it was first given.
            mgr.createNotificationChannel(NotificationChannel(channel,
                if (high) "App watch (repeated)" else "App watch",
                if (high) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT))

            val name = ZoeNames.displayByKey(ctx, "PHONE|${c.pkg}", c.label)
            val title = if (timesToday > 1) "App watch: $name (${timesToday}x today)" else "App watch: $name"
            val text = "$name is online while you are not using it (" +
                "$timesToday time${if (timesToday > 1) "s" else ""} today" +
                (if (c.where.isBlank()) "" else ", to: ${c.where}") + ")." +
                (if (c.suspicious) " It came from outside the major app stores or has no icon." else "") +
                " Tap ACTIONS to silence, ignore, or freeze it."

            // Masking with 0x3f keeps the offset in 0..63 even for a negative hash, so ids stay in
            // 5000..5063 as isAppWatchNote expects. A hash of 70 gives 70 and 63 = 6, id 5006.
            // Packages sharing the low six bits post under one id, and the later alert replaces
            // the earlier.
            val id = NOTE_BASE + (c.pkg.hashCode() and 0x3f)
            Alerts.record(ctx, id, title, text, c.pkg)
            mgr.notify(id, NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_zoe)
                .setContentTitle(title).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(timesToday != 1 && timesToday != 5 && timesToday != 10 && timesToday != 25 && timesToday != 50)
                .setPriority(if (high) NotificationCompat.PRIORITY_HIGH
                             else NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(Alerts.tap(ctx, 6))
                .build())
        } catch (e: Exception) {
            ZoeLog.log(ctx, "appwatch", "notification failed: $e")
        }
    }
}
