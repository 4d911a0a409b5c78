package com.zenvilix.zoe

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recognizing a tracker in an advert is [detect]. Noticing one that keeps turning up is [recordAndCheck], which keeps
 * a history of the trackers heard and applies a rule for when being followed is worth raising.
 *
 * Every alert names a device rather than a person, and advises checking.
 */
object Trackers {

    data class Hit(val family: String, val away: Boolean?)   // away: true away from owner, false near, null can't tell

    /** What a tracker-shaped advert looks like, or null if it isn't one. */
    fun detect(maker: Map<Int, ByteArray>, service: Map<String, ByteArray>, uuids: Set<String>): Hit? {
        /**
         * This builds the full 128-bit Bluetooth base UUID in lowercase, so incoming map keys must
         * use the same lowercase form to match.
         */
        fun uuid16(s: String) = "0000$s-0000-1000-8000-00805f9b34fb"
        // Apple's Find My broadcast: company 0x004C, data 0x12 0x19, then a status byte whose bits 4 and 5 give the kind.
        val apple = maker[0x004C]
        if (apple != null && apple.size >= 3 && apple[0] == 0x12.toByte() && apple[1] == 0x19.toByte()) {
            // Bits 4 and 5 of the status byte give a kind from 0 to 3. For example, 0x14 masks to
            // 0x10 and shifts to 1, so it reads as an AirTag.
            val status = (apple[2].toInt() and 0x30) shr 4
            return when (status) {
                1 -> Hit("Apple AirTag", true)
                2 -> Hit("Apple Find My tracker", true)
                else -> null   // other status values are not reported
            }
        }
        // Google's Find Hub tracker: service 0xFEAA with frame byte 0x40 or 0x41, where 0x41 means away from its owner
        val google = service[uuid16("feaa")]
        if (google != null && google.size >= 1) {
            // Masking with 0xFF reads the signed byte as 0 to 255 before comparing.
            val frame = google[0].toInt() and 0xFF
            if (frame == 0x40 || frame == 0x41) return Hit("Google Find Hub tracker", frame == 0x41)
        }
        // Samsung SmartTag: 0xFD5A with a first byte from 0x10 to 0x17. Only that byte is read.
        val samsung = service[uuid16("fd5a")]
        /**
         * Masking off the low three bits leaves 0x10 exactly when the byte is 0x10 to 0x17.
         */
        if (samsung != null && samsung.size >= 1 && (samsung[0].toInt() and 0xF8) == 0x10)
            return Hit("Samsung SmartTag", null)   // owner state unknown
        // The trackers below are recognized by their 16-bit service UUID alone, in service data or the advertised UUIDs.
        fun has(uuid: String) = service.containsKey(uuid16(uuid)) || uuids.contains(uuid16(uuid))
        if (has("feed")) return Hit("Tile tracker", null)
        if (has("fe33")) return Hit("Chipolo tracker", null)
        if (has("fa25")) return Hit("Pebblebee tracker", null)
        return null
    }

    // -- the trail --

    private const val DAY = 24L * 60 * 60 * 1000

    private data class Row(val at: Long, val family: String, val away: String, val loc: String)

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "trackers.txt")

    /**
     * Lines without a numeric timestamp are dropped. A missing owner field becomes "?".
     */
    private fun rows(ctx: Context): List<Row> = file(ctx).takeIf { it.exists() }?.readLines().orEmpty().mapNotNull {
        val p = it.split('\t')
        val at = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
        Row(at, p.getOrNull(1).orEmpty(), p.getOrNull(2) ?: "?", p.getOrNull(3).orEmpty())
    }

    // Counts distinct places: a location within 150 meters of one already counted is the same place.
    private fun places(r: List<Row>): Int {
        // The first location of each cluster stands for it. A distance that can't be computed
        // counts as far apart, so that location is counted as a new place.
        val seen = ArrayList<String>()
        for (x in r.filter { it.loc.isNotBlank() }) if (seen.none {
                (Place.metersBetween(it, x.loc) ?: Float.MAX_VALUE) <= Place.SAME_PLACE_M
            }) seen.add(x.loc)
        return seen.size
    }

    /**
     * Adds the trackers heard in this scan to the trail, then returns those that have followed across several places,
     * each with a note to show. Nothing is written when no tracker was heard.
     */
    fun recordAndCheck(ctx: Context, findings: List<Finding>): List<Pair<Finding, String>> {
        try {
            // There is one row per family per scan, so two trackers with the same title count as
            // one.
            val heard = findings.filter { it.category == Category.TRACKER }.distinctBy { it.title }
            if (heard.isEmpty()) return emptyList()
            val now = System.currentTimeMillis()
            // With no current location the row has a blank place, which never counts toward
            // places.
            val here = Place.current(ctx)?.let { Place.tag(it) }.orEmpty()
            // keep two weeks
            val kept = rows(ctx).filter { it.at > now - 14 * DAY } + heard.map { f ->
                val away = when {
                    f.details.contains("Away from its owner") -> "1"
                    f.details.contains("Near its owner") -> "0"
                    else -> "?"
                }
                Row(now, f.title, away, here)
            }
            // write to a temporary file and rename, so a crash mid-write leaves the old trail intact
            val tmp = File(Store.of(ctx).filesDir, "trackers.tmp")
            tmp.writeText(kept.joinToString("\n", postfix = "\n") { "${it.at}\t${it.family}\t${it.away}\t${it.loc}" })
            // If the rename fails, the contents are copied over instead and the temporary file is
            // removed.
            if (!tmp.renameTo(file(ctx))) { file(ctx).writeText(tmp.readText()); tmp.delete() }

            // The rule: in the last day, at least three sightings at three different places, none near its owner,
            // spread over at least half an hour.
            val prefs = Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            val out = ArrayList<Pair<Finding, String>>()
            for (f in heard) {
                // Only the last 24 hours count. Rows with an unknown owner state ("?") count, and
                // only "0" is excluded.
                val lastDay = kept.filter { it.family == f.title && it.at > now - DAY && it.away != "0" }
                val nPlaces = places(lastDay)
                if (lastDay.size < 3 || nPlaces < 3) continue
                if (lastDay.maxOf { it.at } - lastDay.minOf { it.at } < 30 * 60 * 1000L) continue
                // The default of 0 means a family never warned before always passes the daily
                // limit.
                val lastWarned = prefs.getLong("trk_" + f.title, 0L)
                if (now - lastWarned < DAY) continue   // notify at most once a day
                prefs.edit().putLong("trk_" + f.title, now).apply()
                // Whole minutes, shown as whole hours from 120 on. For example, 150 minutes reads
                // as "2 hours".
                val span = (lastDay.maxOf { it.at } - lastDay.minOf { it.at }) / 60000
                val note = "A ${f.title} has been heard at $nPlaces different places over " +
                        (if (span >= 120) "${span / 60} hours" else "$span minutes") +
                        ". This kind of device records movement: you may be being tracked. zoe cannot prove it is the same one each time. Check your car, bags and pockets."
                ZoeLog.log(ctx, "tracker", note)
                out.add(f to note)
            }
            return out
        } catch (e: Exception) {
            ZoeLog.log(ctx, "tracker", "tracker check failed: $e")
            return emptyList()
        }
    }

    /** Where we last heard this tracker, as a place tag, or null. */
    fun lastLocation(ctx: Context, family: String): String? = try {
        rows(ctx).filter { it.family == family && it.loc.isNotBlank() }.maxByOrNull { it.at }?.loc
    } catch (e: Exception) { null }

    /** A summary of what we have heard of this tracker, or null if nothing. */
    fun history(ctx: Context, family: String): String? = try {
        val r = rows(ctx).filter { it.family == family }
        if (r.isEmpty()) null else {
            // Locale.US keeps month and AM/PM names in English on every device.
            val fmt = SimpleDateFormat("MMM d h:mm a", Locale.US)
            "Heard ${r.size} time" + (if (r.size > 1) "s" else "") + " in the last 14 days, at ${places(r)} different place" +
                    (if (places(r) == 1) "" else "s") + ". First ${fmt.format(Date(r.minOf { it.at }))}, last ${fmt.format(Date(r.maxOf { it.at }))}."
        }
    } catch (e: Exception) { ZoeLog.log(ctx, "tracker", "history failed: $e"); null }
}
