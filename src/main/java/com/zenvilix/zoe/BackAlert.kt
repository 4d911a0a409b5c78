package com.zenvilix.zoe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * "Tell me if it comes back."
 *
 * Marked devices are kept in a small file. When a scan hears a marked device
 * that was away, Zoe notifies once. The alert only fires on Pro.
 *
 * Matching is by whole-profile identity (see [ScanStore.key]). It falls back
 * to the title only when the title has letters and is not a "(...)" placeholder.
 */
object BackAlert {

    private const val CHANNEL = "zoe_back"

    data class Mark(val key: String, val title: String, val present: Boolean)

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "back_alerts.txt")

    fun list(ctx: Context): List<Mark> = try {
        file(ctx).takeIf { it.exists() }?.readLines().orEmpty().mapNotNull { line ->
            val p = line.split('\t')
            // Lines with fewer than three fields are dropped. Presence is true only for "1".
            if (p.size >= 3) Mark(p[0], p[1], p[2] == "1") else null
        }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "back", "could not read marks: $e")
        emptyList()
    }

    private fun write(ctx: Context, marks: List<Mark>) {
        // Write-then-rename, with a copy fallback if the rename fails.
        val tmp = File(Store.of(ctx).filesDir, "back_alerts.tmp")
        // A tab in the title becomes a space because tab separates the fields. An empty list
        // writes an empty file.
        tmp.writeText(marks.joinToString("") { "${it.key}\t${it.title.replace('\t', ' ')}\t${if (it.present) 1 else 0}\n" })
        // If the rename fails, the temp contents are copied over the file and the temp is deleted.
        if (!tmp.renameTo(file(ctx))) { file(ctx).writeText(tmp.readText()); tmp.delete() }
    }

    private fun same(m: Mark, f: Finding): Boolean =
        ScanStore.key(f) == m.key || (f.title == m.title && !f.title.startsWith("(") && f.title.any { it.isLetter() })

    fun marked(ctx: Context, f: Finding): Boolean = list(ctx).any { same(it, f) }

    /**
     * The marked findings among [results]. Nothing here is written to disk.
     */
    fun present(ctx: Context, results: List<Finding>): List<Finding> {
        val marks = list(ctx)
        return if (marks.isEmpty()) emptyList() else results.filter { f -> marks.any { same(it, f) } }
    }

    @Synchronized
    fun add(ctx: Context, f: Finding, presentNow: Boolean) {
        // This keeps a finding from being marked twice.
        if (marked(ctx, f)) return
        write(ctx, list(ctx) + Mark(ScanStore.key(f), f.title, presentNow))
        ZoeLog.log(ctx, "back", "watching for return: ${f.title} (present now: $presentNow)")
    }

    @Synchronized
    fun remove(ctx: Context, f: Finding) {
        write(ctx, list(ctx).filterNot { same(it, f) })
        ZoeLog.log(ctx, "back", "no longer watching: ${f.title}")
    }

    /**
     * Called with what a scan just heard. Updates each mark's presence and
     * notifies when a marked device that was away is heard again.
     */
    @Synchronized
    fun check(ctx: Context, heard: List<Finding>) {
        try {
            val marks = list(ctx)
            // An empty scan changes nothing, and the Pro check is not reached.
            if (marks.isEmpty() || heard.isEmpty()) return
            // Pro gate.
            if (!ZoePrefs.isPro(ctx)) return
            // The part of a mark's key before its first '|' is compared against these source
            // names, so a mark is set gone only when its own source took part in this scan.
            val seenSources = heard.map { it.source.name }.toSet()
            val next = marks.map { m ->
                val found = heard.firstOrNull { same(m, it) }
                when {
                    // It just came back, and it was away.
                    found != null && !m.present -> {
                        // Only a move from away to heard notifies, so one return raises one alert.
                        tell(ctx, m.title, found)
                        m.copy(present = true)
                    }
                    // Its source was scanned and it was not heard: mark it gone
                    // and log it, without a notification.
                    found == null && m.present && m.key.substringBefore('|') in seenSources -> {
                        ZoeLog.log(ctx, "back", "gone: ${m.title}"); m.copy(present = false)
                    }
                    else -> m
                }
            }
            // Data class equality skips the disk write when no presence flag changed.
            if (next != marks) write(ctx, next)
        } catch (e: Exception) {
            ZoeLog.log(ctx, "back", "check failed: $e")
        }
    }

    private fun tell(ctx: Context, title: String, f: Finding) {
        // This log line is written even if the notification below fails.
        ZoeLog.log(ctx, "back", "BACK ON: $title ${f.details.firstOrNull().orEmpty()}")
        try {
            // The display name on the notification, not the raw title.
            val name = ZoeNames.display(ctx, f)
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "A device you asked about is back", NotificationManager.IMPORTANCE_HIGH)
            )
            val open = Alerts.tap(ctx, 5)
            val text = "$name is back on. Go check it. " + f.reasons.firstOrNull().orEmpty()
            // The notification id is 5100 plus the low 8 bits of the title's hash, so it falls in
            // 5100..5355, clear of the other alerts' ids. A low byte of 0x2a gives 5142. The same
            // title reuses its id and replaces the earlier alert, and the record uses the same id.
            Alerts.record(ctx, 5100 + (title.hashCode() and 0xff), "$name is back on", text, AppFacts.pkgOf(f).orEmpty(), ScanStore.key(f))
            nm.notify(
                5100 + (title.hashCode() and 0xff),
                NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_zoe)
                    .setColor(0xFFFF1744.toInt())
                    .setContentTitle("$name is back on")
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
            )
        } catch (e: Exception) {
            ZoeLog.log(ctx, "back", "notification failed: $e")
        }
    }
}
