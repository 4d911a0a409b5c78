package com.zenvilix.zoe

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Ignore this" list — things you explicitly tell Zoë not to warn about.
 *
 * Entries are added and removed by tapping. The list only filters what is
 * shown; it does not touch persisted findings.
 *
 * Stored as plain text under filesDir, one tab-separated entry per line,
 * matched on [key] so it survives a rescan and newer copies of the same warning.
 */
object ZoeIgnore {

    data class Entry(val key: String, val title: String, val category: String, val at: String)

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "ignored.txt")

    /** Findings that carry an "App ID " detail are keyed by that ID; all others
     *  fall back to [ScanStore.key]. */
    fun key(f: Finding): String {
        val appId = f.details.firstOrNull { it.startsWith("App ID ") }
        if (appId != null) return "APP|" + appId.removePrefix("App ID ").trim()
        return ScanStore.key(f)
    }

    @Volatile private var cache: List<Entry>? = null

    /** Currently ignored entries. Tolerant of missing/garbled lines. */
    fun list(ctx: Context): List<Entry> {
        cache?.let { return it }
        val out = try {
            val f = file(ctx)
            (if (f.exists()) f.readLines() else emptyList())
                .filter { it.isNotBlank() }
                .map { line ->
                    val p = line.split(*charArrayOf())
                    Entry(p.getOrElse(0) { "" }, p.getOrElse(1) { "" },
                          p.getOrElse(2) { "" }, p.getOrElse(3) { "" })
                }
        } catch (e: Exception) {
            ZoeLog.log(ctx, "ignore", "could not read ignore list: $e")
            emptyList()
        }
        cache = out
        return out
    }

    fun isIgnored(ctx: Context, f: Finding): Boolean =
        list(ctx).any { it.key == key(f) }

    /** The scan with ignored findings removed — for display. */
    fun visible(ctx: Context, all: List<Finding>): List<Finding> {
        val keys = list(ctx).mapTo(HashSet()) { it.key }
        return if (keys.isEmpty()) all else all.filterNot { key(it) in keys }
    }

    private fun write(ctx: Context, entries: List<Entry>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(entries.joinToString("\n", postfix = "\n") {
            "${it.key}\t${it.title}\t${it.category}\t${it.at}"
        })
        if (!tmp.renameTo(f)) { f.delete(); check(tmp.renameTo(f)) { "could not save ignore list" } }
        cache = entries
    }

    /** Ignore a finding. Idempotent — ignoring twice is a no-op, not an error. */
    fun add(ctx: Context, f: Finding) {
        val k = key(f)
        if (list(ctx).any { it.key == k }) return
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        write(ctx, list(ctx) + Entry(k, f.title, f.category.label, at))
        ZoeLog.log(ctx, "ignore", "IGNORED by tap: ${f.title} ($k, ${f.category.label})")
    }

    /** Stop ignoring — the warning comes back. */
    fun remove(ctx: Context, key: String) {
        val gone = list(ctx).find { it.key == key } ?: return
        write(ctx, list(ctx).filterNot { it.key == key })
        ZoeLog.log(ctx, "ignore", "UN-IGNORED by tap: ${gone.title} ($key)")
    }
}
