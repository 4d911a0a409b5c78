package com.zenvilix.zoe

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The scan trail: a per-device record of WHERE THE PHONE WAS while each device was in range.
 * Every device a scan finds is tagged with the PHONE's current spot. The spot is never the
 * beacon's own position. A tag is "found here, accuracy +/-Nm", nothing stronger.
 *
 * Kept small on purpose: one line per (device, spot-visit), re-seen rows merged by time and
 * location proximity, rows older than two weeks and the row count capped.
 */
object ScanTrail {
    private const val MERGE_MS = 30 * 60_000L   // re-heard within 30 min at a close spot: merged
    private const val MERGE_M = 40f             // "close spot" for merging, meters
    private const val KEEP_MS = 14 * 86_400_000L // rows older than two weeks are dropped on write
    private const val MAX_ROWS = 30_000          // hard cap, oldest dropped first

    private class Row(
        val key: String,     // the ScanStore.key() device id
        val cat: String,     // Category name
        val title: String,
        val loc: String,     // phone spot "lat,lon" when the first hit of this visit was heard, "" unknown
        val acc: Int,        // accuracy meters, -1 unknown
        val first: Long,
        var last: Long,
        var count: Int       // times heard, scan ticks
    )

    private fun file(ctx: Context): File = File(Store.of(ctx).filesDir, "scan_trail.txt")
    private fun foundFile(ctx: Context): File = File(Store.of(ctx).filesDir, "found_spots.txt")

    /** Tabs and line breaks are reserved as separators: no field may carry one (titles can hold
     *  anything the air says). */
    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ').trim()

    private fun read(ctx: Context, strict: Boolean = false): MutableList<Row> {
        // A read error must lose the history for this call, never the phone. A strict read (for a
        // rewrite of the file) passes the error on, so the stored rows are never written over.
        return try {
            val f = file(ctx)
            (if (f.exists()) f.readLines() else emptyList())
                .filter { it.isNotBlank() }
                .mapNotNull { line ->
                    val p = line.split('\t')
                    if (p.size < 8) null
                    else Row(p[0], p[1], p[2], p[3], p[4].toIntOrNull() ?: -1,
                        p[5].toLongOrNull() ?: 0L, p[6].toLongOrNull() ?: 0L, p[7].toIntOrNull() ?: 1)
                }
                .toMutableList()
        } catch (e: Exception) {
            if (strict) throw e
            ZoeLog.log(ctx, "trail", "could not read the scan trail: $e")
            mutableListOf()
        }
    }

    /** Tag every non-phone device of a scan with the phone's current spot. Merges into the newest
     *  row of the same device at a close spot heard recently, else opens a new row. */
    @Synchronized
    fun record(ctx: Context, findings: List<Finding>) {
        // The tagging must never throw out of the scan loop that calls it.
        try {
        val now = System.currentTimeMillis()
        // Phones are never tagged.
        val devices = findings.filter { it.category != Category.PHONE }.distinctBy { ScanStore.key(it) }
        if (devices.isEmpty()) return

        val fix = Place.fresh(ctx) // the PHONE's GPS, never a device claim; null on no usable fix
        val loc = fix?.let { Place.tag(it) } ?: ""
        // Unknown accuracy is marked -1.
        val acc = if (fix != null && fix.hasAccuracy()) fix.accuracy.toInt() else -1

        // Read, drop rows past retention, then merge.
        val rows = read(ctx, strict = true).filter { it.last > now - KEEP_MS }.toMutableList()
        // Latest row per key = the only row that may be merged into.
        val latest = HashMap<String, Row>()
        for (r in rows) latest[r.key] = r
        var added = 0
        for (f in devices) {
            val key = ScanStore.key(f)
            latest[key]?.let { r ->
                if ((r.loc.isBlank() && loc.isBlank() ||
                        (Place.metersBetween(r.loc, loc) ?: Float.MAX_VALUE) <= MERGE_M)
                    && now - r.last <= MERGE_MS) {
                    // Re-heard soon here: stay on ONE row, time moves forward.
                    r.last = now; r.count++; continue
                }
            }
            val nr = Row(key, f.category.name, clean(f.title), loc, acc, now, now, 1)
            rows.add(nr); latest[key] = nr; added++
        }
        val out = if (rows.size > MAX_ROWS) rows.takeLast(MAX_ROWS) else rows
        // Write-temp-then-rename: a crash mid-write must never take the accumulated history with it.
        val tmp = File(file(ctx).parentFile, "scan_trail.tmp")
        tmp.writeText(out.joinToString("\n", postfix = "\n") {
            listOf(it.key, it.cat, it.title, it.loc, it.acc, it.first, it.last, it.count).joinToString("\t")
        })
        if (!tmp.renameTo(file(ctx))) { file(ctx).writeText(tmp.readText()); tmp.delete() }
        ZoeLog.log(ctx, "trail", "scan tagged: ${devices.size} devices at " +
            (if (loc.isBlank()) "no GPS fix" else "$loc (+/- ${acc}m)") + ", $added new rows, ${out.size} rows kept")
        } catch (e: Throwable) {
            ZoeLog.log(ctx, "trail", "could not record the scan trail: $e")
        }
    }

    /** Devices the trail saw within 150 m of here, one entry per device (map pins). */
    class Near(val key: String, val cat: String, val title: String,
               val first: String, val last: String, val times: Int)
    fun devicesNear(ctx: Context, loc: String): List<Near> {
        // Hard limit: a device tagged more than 150m away was heard from far away, that is not
        // "ON the spot".
        if (loc.isBlank()) return emptyList()
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return read(ctx)
            // Rows without real spot precision (-1 unknown, or over 60 m) are NOT points on the
            // map: they would show devices that were never fixed AT here.
            .filter { it.acc in 0..60 && it.loc.isNotBlank() &&
                (Place.metersBetween(it.loc, loc) ?: Float.MAX_VALUE) <= Place.SAME_PLACE_M }
            .groupBy { it.key }
            .map { (key, rs) ->
                val last = rs.maxByOrNull { it.last }!!
                Near(key, last.cat, last.title, f.format(Date(rs.minOf { it.first })),
                    f.format(Date(rs.maxOf { it.last })), rs.sumOf { it.count })
            }
    }

    // ---------------- Walks ----------------
    // A walk is the path of the PHONE while a locator was open. Same retention and caps as the
    // scan trail.
    private fun walkFile(ctx: Context) = File(Store.of(ctx).filesDir, "walk_trail.txt")

    /** Opens a walk, returns its session id (epoch ms). */
    @Synchronized
    fun walkStart(ctx: Context, kind: String): Long {
        val now = System.currentTimeMillis()
        try {
            val f = walkFile(ctx)
            // Retention sweep like the scan trail: two weeks, hard cap on rows.
            if (f.exists()) {
                val kept = f.readLines().filter { (it.substringBefore('\t').toLongOrNull() ?: 0L) > now - KEEP_MS }
                    .takeLast(MAX_ROWS)
                f.writeText(kept.joinToString("\n", postfix = if (kept.isEmpty()) "" else "\n"))
            }
            // start row: ts, session, kind, lat, lon, acc, signal, note
            f.appendText(listOf(now, now, kind, "", "", "", "", "walk started").joinToString("\t") + "\n")
        } catch (e: Exception) { ZoeLog.log(ctx, "trail", "could not start a walk record: $e") }
        return now
    }

    /** One walk sample: the phone's spot, its accuracy, the signal and an optional note. */
    @Synchronized
    fun walkPoint(ctx: Context, session: Long, kind: String,
                  lat: Double, lon: Double, acc: Float, signal: String, note: String = "") {
        try {
            walkFile(ctx).appendText(listOf(System.currentTimeMillis(), session, kind,
                "%.6f".format(Locale.US, lat), "%.6f".format(Locale.US, lon),
                if (acc < 9999f) acc.toInt() else "", signal, note).joinToString("\t") + "\n")
        } catch (e: Exception) { ZoeLog.log(ctx, "trail", "could not save a walk point: $e") }
    }

    @Synchronized
    fun walkEnd(ctx: Context, session: Long, kind: String, found: Boolean) {
        try {
            walkFile(ctx).appendText(listOf(System.currentTimeMillis(), session, kind,
                "", "", "", "", if (found) "walk ended: FOUND IT" else "walk ended: not marked found")
                .joinToString("\t") + "\n")
        } catch (e: Exception) { ZoeLog.log(ctx, "trail", "could not end a walk record: $e") }
    }

    /** Everything the trail holds, newest first, as shareable text. */
    fun exportText(ctx: Context): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
        val sb = StringBuilder(
            "zoe scan trail. The spot is where the PHONE was, not where the device is. Times are this phone's local time.\n\n")
        // "FOUND IT" spots live in their own file and get their own block.
        sb.append("FOUND IT spots (most precise spot the phone could get when you tapped FOUND IT):\n")
        val found = try {
            val ff = foundFile(ctx)
            (if (ff.exists()) ff.readLines() else emptyList()).filter { it.isNotBlank() }
        } catch (e: Exception) { emptyList() }
        if (found.isEmpty()) sb.append("  none\n")
        else found.reversed().forEach { line ->
            val p = line.split('\t')
            sb.append("  ${f.format(Date(p[0].toLongOrNull() ?: 0L))}  ${p.getOrElse(1){""}}  ${p.getOrElse(2){""}}  ${p.getOrElse(3){""}},${p.getOrElse(4){""}}  +/- ${p.getOrElse(5){"?"}}m\n")
        }
        sb.append("\nWALKS (the path of the phone while a locator was open: time, phone spot, accuracy, signal):\n")
        val wf = try { val a = walkFile(ctx); if (a.exists()) a.readLines() else emptyList() }
        catch (e: Exception) { emptyList() }.filter { it.isNotBlank() }
        if (wf.isEmpty()) sb.append("  none\n")
        wf.groupBy { it.split('\t').getOrNull(1) ?: "" }
            .entries.sortedByDescending { it.key.toLongOrNull() ?: 0L }
            .forEach { (_, rows) ->
                rows.forEach { line ->
                    val p = line.split('\t')
                    val loc = if (p.getOrElse(3){""}.isBlank()) "" else "${p[3]},${p[4]}  +/- ${p.getOrElse(5){"?"}} m"
                    val sig = p.getOrElse(6){""}
                    val note = p.getOrElse(7){""}
                    sb.append("  " + f.format(Date(p[0].toLongOrNull() ?: 0L)) + "  " + p.getOrElse(2){""} +
                        "  " + loc + sig + "  " + note + "\n")
                }
                sb.append("\n")
            }
        sb.append("\nSCANS (device, kind, phone spot lat,lon, accuracy, first heard, last heard, times heard):\n")
        read(ctx).sortedByDescending { it.last }.forEach { r ->
            sb.append("  ${r.title} | ${r.cat} | ${r.loc.ifBlank { "no GPS fix" }} | " +
                "${if (r.acc >= 0) "+/- ${r.acc}m" else "?"} | ${f.format(Date(r.first))} | ${f.format(Date(r.last))} | ${r.count}x\n")
        }
        return sb.toString()
    }
}
