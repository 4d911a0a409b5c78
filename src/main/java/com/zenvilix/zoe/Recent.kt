package com.zenvilix.zoe

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Remembers notable findings across scans, and which scans were made.
 *
 * Kept in app-private storage, nowhere else.
 */
object Recent {

    /**
     * 14 × 86,400,000 = 1,209,600,000 ms, the same span as the Pro window.
     */
    private const val KEEP = 14L * 24 * 60 * 60 * 1000      // never keep more than two weeks
    // Free sees the past 24 hours, Pro the past 14 days.
    fun window(ctx: Context) = if (ZoePrefs.isPro(ctx)) KEEP else 86_400_000L
    fun windowText(ctx: Context) = if (ZoePrefs.isPro(ctx)) "14 days" else "24 hours"

    /**
     * Findings that carry a router ID share one key per router; everything else
     * uses the scan store's key.
     */
    fun key(f: Finding): String =
        f.details.firstOrNull { it.startsWith("Router ID ") }
            ?.let { "ROUTER|" + it.removePrefix("Router ID ") }
            ?: ScanStore.key(f)

    /** Only cameras, microphones and trackers get remembered. */
    private fun worth(f: Finding) = f.category == Category.CAMERA ||
                                    f.category == Category.MIC ||
                                    f.category == Category.TRACKER

    /** [hits]: when it was heard in full scans, most recent last. */
    class Seen(val finding: Finding, val at: Long, val hits: List<Long> = emptyList())

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "recent.json")

    private fun load(ctx: Context): LinkedHashMap<String, Seen> {
        val out = LinkedHashMap<String, Seen>()
        val f = file(ctx)
        if (!f.exists()) return out
        try {
            val a = JSONArray(f.readText())
            fun strs(arr: JSONArray): List<String> =
                (0 until arr.length()).map(arr::getString)

            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val finding = Finding(
                    source = Source.valueOf(o.getString("source")),
                    title = o.getString("title"),
                    category = Category.valueOf(o.getString("category")),
                    reasons = strs(o.getJSONArray("reasons")),
                    details = strs(o.getJSONArray("details")),
                    rssi = if (o.has("rssi")) o.getInt("rssi") else null,
                    level = o.optInt("level", 0)
                )
                val hits = o.optJSONArray("hits")
                val list = if (hits == null) emptyList()
                else (0 until hits.length()).map { hits.getLong(it) }
                // The catch is outside the loop, so entries read before a bad one are still
                // returned.
                out[o.getString("k")] = Seen(finding, o.getLong("at"), list)
            }
        } catch (e: Exception) {
            ZoeLog.log(ctx, "recent", "could not read recent list: $e")
        }
        return out
    }

    // ---- The record of scans, not of findings -------------------------------
    //
    // What was actually checked and when: one line per full scan, with the
    // sources it used. Timelines use it to tell "not heard" from "not checked".

    private fun checksFile(ctx: Context) = File(Store.of(ctx).filesDir, "checks.txt")

    private fun checks(ctx: Context): List<Pair<Long, Set<String>>> = try {
        checksFile(ctx).takeIf { it.exists() }?.readLines()
            .orEmpty()
            .mapNotNull { line ->
                val p = line.split('\t')
                // Lines whose time does not parse are skipped.
                val at = p[0].toLongOrNull() ?: return@mapNotNull null
                // A line with no tab gets a set that matches no source name. Such a check never
                // counts for any finding.
                at to (if (p.size > 1) p[1] else "").split(',').toSet()
            }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "recent", "could not read checks: $e")
        emptyList()
    }

    /**
     * Called after every scan.
     *
     * [full] is false for a quick scan: then no hit is added, no back alert is
     * checked and no check is logged.
     */
    @Synchronized
    fun record(ctx: Context, heard: List<Finding>, full: Boolean = true) {
        // Every scan, foreground or background, tags its devices with the phone's spot.
        ScanTrail.record(ctx, heard)
        try {
            val now = System.currentTimeMillis()
            val map = load(ctx)
            // Remember findings as Routers.view presents them, and only those worth it.
            for (f in Routers.view(heard).filter(::worth)) {
                // All findings for one router share one entry, so its hits accumulate there.
                val k = key(f)
                val previous = map[k]?.hits.orEmpty().filter { now - it <= KEEP }
                // A quick scan refreshes `at` but adds no hit. Hits older than KEEP drop out, and
                // at most the newest 40 remain.
                map[k] = Seen(f, now, if (full) (previous + now).takeLast(40) else previous)
            }
            if (full) BackAlert.check(ctx, heard)

            // A full scan that heard nothing logs no check line.
            if (full && heard.isNotEmpty()) {
                val line = "$now\t${heard.map { it.source.name }.distinct().joinToString(",")}"
                val keep = checks(ctx).filter { now - it.first <= KEEP }
                    .map { "${it.first}\t${it.second.joinToString(",")}" } + line
                // A mid-write crash must not leave the record shorter or empty.
                val tmp = File(Store.of(ctx).filesDir, "checks.tmp")
                tmp.writeText(keep.joinToString("\n", postfix = "\n"))
                // If the rename fails, the content is copied over the real file instead, and the
                // temp file is removed.
                if (!tmp.renameTo(checksFile(ctx))) { checksFile(ctx).writeText(tmp.readText()); tmp.delete() }
            }

            val a = JSONArray()
            for ((k, s) in map) {
                // Entries older than KEEP are dropped here, so the file never holds more than two
                // weeks.
                if (now - s.at > KEEP) continue
                val f = s.finding
                a.put(JSONObject().put("k", k).put("at", s.at)
                    .put("source", f.source.name).put("title", f.title)
                    .put("category", f.category.name)
                    .put("reasons", JSONArray(f.reasons))
                    .put("details", JSONArray(f.details))
                    .put("level", f.level)
                    .put("hits", JSONArray(s.hits))
                    .apply { f.rssi?.let { put("rssi", it) } })
            }
            // Same temp-and-rename, so a crash mid-write leaves the old file whole.
            val tmp = File(Store.of(ctx).filesDir, "recent.json.tmp")
            tmp.writeText(a.toString())
            if (!tmp.renameTo(file(ctx))) {
                file(ctx).writeText(a.toString())
                tmp.delete()
            }
        } catch (e: Exception) {
            ZoeLog.log(ctx, "recent", "could not save recent list: $e")
        }
    }

    /** Heard within the window and not in this scan: gone, probably. Newest first. */
    @Synchronized
    fun earlier(ctx: Context, current: List<Finding>): List<Seen> {
        val nowKeys = Routers.view(current).map(::key).toSet()
        val now = System.currentTimeMillis()
        // Entries older than the window but within KEEP stay in the file, only hidden.
        val gone = load(ctx).filter { (k, s) -> k !in nowKeys && now - s.at <= window(ctx) && worth(s.finding) }
            .values
            // A category you have turned off is ignored here as well.
            .filter { ZoeIgnore.visible(ctx, listOf(it.finding)).isNotEmpty() }
            .sortedByDescending { it.at }
        return gone
    }

    /**
     * Per remembered finding, a line of the last checks (at most eight) made since
     * it was first heard that listened to its source, each marked heard (✓) or
     * not (✗). Findings heard in every such check, or with fewer than two, get no
     * line.
     */
    @Synchronized
    fun timelines(ctx: Context): Map<String, String> {
        val now = System.currentTimeMillis()
        val all = checks(ctx).filter { now - it.first <= window(ctx) }
        if (all.size < 2) return emptyMap()          // one point is not a timeline
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val timeFmt = SimpleDateFormat("h:mm a", Locale.US)
        val dayFmt = SimpleDateFormat("EEE h:mm a", Locale.US)
        // Times from today show as "3:05 PM". Older ones include the weekday, e.g. "Mon 3:05 PM".
        fun at(t: Long) =
            (if (day.format(Date(t)) == day.format(Date(now))) timeFmt else dayFmt).format(Date(t))

        return load(ctx).mapNotNull { (k, s) ->
            // Only checks made after this was first heard can have missed it.
            val since = s.hits.minOrNull() ?: return@mapNotNull null
            // `since` is the earliest kept hit. A finding seen only in quick scans has no hits and
            // gets no timeline.
            val checked = all.filter { it.first >= since }
                // Only those checks that were listening for this source.
                .filter { s.finding.source.name in it.second }.takeLast(8)
            if (checked.size < 2) return@mapNotNull null       // one point is not a timeline
            // Hits and check lines written by the same full scan share the same `now`, so exact
            // matching works. A finding heard in every listed check has nothing to show and gets
            // no line.
            if (checked.all { it.first in s.hits }) return@mapNotNull null
            k to checked.map { (t, _) ->
                (if (t in s.hits) "✓ " else "✗ ") + at(t)
            }.distinct().joinToString("   ")
        }.toMap()
    }

    /** How long ago, as a rough span followed by the date and time. */
    fun ago(at: Long): String {
        // For example, 150 minutes gives "2 hours ago", and 3000 minutes (past 2880, two days)
        // gives "2 days ago".
        val m = (System.currentTimeMillis() - at) / 60_000
        val span = when {
            m < 2 -> "just now"
            m < 120 -> "$m minutes ago"
            m < 2880 -> "${m / 60} hours ago"
            else -> "${m / 1440} days ago"
        }
        return "$span (${SimpleDateFormat("MMM d h:mm a", Locale.US).format(Date(at))})"
    }
}
