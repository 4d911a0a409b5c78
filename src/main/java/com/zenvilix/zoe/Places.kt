package com.zenvilix.zoe

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Place-specific scan memory: places the owner names, each remembering its location
 * and every device ever seen there, so re-scanning at the same place later shows
 * what has changed.
 *
 * Stored in two small tab-separated files (places.txt and place_devices.txt) under
 * filesDir, written through a .tmp file that is then renamed over the target.
 */
object Places {

    private fun placesFile(ctx: Context) =
        File(Store.of(ctx).filesDir, "places.txt")
    private fun devFile(ctx: Context) =
        File(Store.of(ctx).filesDir, "place_devices.txt")

    /** id TAB name TAB loc TAB created(yyyy-MM-dd HH:mm) */
    data class PlaceRec(val id: String, val name: String, val loc: String, val created: String)

    /** placeId TAB key TAB title TAB category TAB first TAB last TAB times */
    data class Dev(val placeId: String, val key: String, val title: String,
                   val category: String, val first: String, val last: String, val times: Int)

    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ').trim()

    private fun write(f: File, text: String) {
        // Write to a temp file first; only fall back to writing in place if the rename fails.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
    }

    fun list(ctx: Context): List<PlaceRec> = try {
        (placesFile(ctx).takeIf { it.exists() }?.readLines() ?: emptyList())
            .filter { !it.isBlank() }
            .map { it.split('\t') }
            .map {
                PlaceRec(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }, it.getOrElse(3) { "" })
            }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "places", "could not read places: $e"); emptyList()
    }

    fun devices(ctx: Context, placeId: String? = null): List<Dev> = try {
        (devFile(ctx).takeIf { it.exists() }?.readLines() ?: emptyList())
            .filter { !it.isBlank() }
            .map { it.split('\t') }
            .map {
                Dev(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }, it.getOrElse(3) { "" },
                    it.getOrElse(4) { "" }, it.getOrElse(5) { "" }, it.getOrElse(6) { "1" }.toIntOrNull() ?: 1)
            }.filter { placeId == null || it.placeId == placeId }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "places", "could not read place devices: $e"); emptyList()
    }

    /** Saved place whose location is within 150m of the current one, or null. */
    fun nearest(ctx: Context, here: String?): PlaceRec? =
        list(ctx).mapNotNull { p -> Place.metersBetween(here, p.loc)?.let { p to it } }
            .filter { it.second <= Place.SAME_PLACE_M }.minByOrNull { it.second }?.first

    data class Saved(val place: PlaceRec, val total: Int, val fresh: List<String>,
                     val addedToExisting: Boolean)

    /**
     * File a scan's findings under [existing] when given, otherwise under a NEW place
     * named [name] with [here] as its location.
     * Merge semantics: an existing place record is never rewritten, devices seen this
     * time get their last-seen bumped, devices seen here before but not this time are kept.
     */
    fun save(ctx: Context, existing: PlaceRec?, name: String, here: String?,
             findings: List<Finding>): Saved? = try {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        val place = existing ?: PlaceRec(System.currentTimeMillis().toString(),
            clean(name).ifBlank { "Unnamed place" }, here ?: "", date)
        if (existing == null) write(placesFile(ctx),
            (list(ctx) + place).joinToString("\n", postfix = "\n") {
                listOf(it.id, it.name, it.loc, it.created).joinToString("\t") })

        val seenNow = findings.filter { it.category != Category.PHONE }.distinctBy { ScanStore.key(it) }
        val gotFix = place.loc.isNotBlank()
        val all = devices(ctx)
        val before = all.filter { it.placeId == place.id }.associateBy { it.key }
        val added = mutableListOf<String>()
        val merged = all.filter { it.placeId != place.id }.toMutableList()
        // keys no longer seen are kept but NOT re-times-incremented
        before.values.filter { ex -> seenNow.none { ScanStore.key(it) == ex.key } }.forEach { merged += it }
        for (f in seenNow) {
            val k = ScanStore.key(f)
            val old = before[k]
            if (old == null) {
                merged += Dev(place.id, k, clean(f.title),
                    f.category.name, date, date, 1)
                if (existing != null) added += f.title
            } else merged += old.copy(title = clean(f.title),
                last = date, times = old.times + 1)
        }
        write(devFile(ctx), merged.joinToString("\n", postfix = "\n") {
            listOf(it.placeId, it.key, it.title, it.category, it.first, it.last, it.times)
                .joinToString("\t") })
        val total = merged.count { it.placeId == place.id }
        ZoeLog.log(ctx, "places", "saved scan to '${place.name}': $total " +
            "devices, ${added.size} new here, location ${if (gotFix) "kept" else "none"}")
        Saved(place, total, added, existing != null)
    } catch (e: Exception) {
        ZoeLog.log(ctx, "places", "could not save scan to a place: $e"); null
    }

    fun delete(ctx: Context, id: String) {
        try {
            write(placesFile(ctx), list(ctx).filter { it.id != id }.joinToString("\n", postfix = "\n") {
                listOf(it.id, it.name, it.loc, it.created).joinToString("\t") })
            write(devFile(ctx), devices(ctx).filter { it.placeId != id }.joinToString("\n", postfix = "\n") {
                listOf(it.placeId, it.key, it.title, it.category, it.first, it.last, it.times)
                    .joinToString("\t") })
            ZoeLog.log(ctx, "places", "place deleted by tap: $id")
        } catch (e: Exception) { ZoeLog.log(ctx, "places", "could not delete place: $e") }
    }

    /**
     * Names of the other places where a device with this key was seen. Keys whose part
     * after '|' does not match the pattern get an empty list.
     */
    fun alsoSeenAt(ctx: Context, key: String, exceptId: String): List<String> {
        val mac = key.substringAfter('|')
        if (!mac.matches(Regex("")))
            return emptyList()
        val names = list(ctx).associate { it.id to it.name }
        return devices(ctx).filter { it.key == key && it.placeId != exceptId }
            .mapNotNull { names[it.placeId] }.distinct()
    }
}
