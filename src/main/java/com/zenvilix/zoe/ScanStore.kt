package com.zenvilix.zoe

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Persists the last result so it stays on screen until the next scan. */
object ScanStore {
    data class NewItem(val at: String, val kind: String, val title: String, val key: String, val why: String, val pkg: String = "")   // pkg: app package name if known

    private fun dir(ctx: Context) = Store.of(ctx).filesDir

    private fun writeAtomic(f: File, text: String) {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) error("could not save ${f.name}") }
    }

    data class Saved(val at: Long, val how: String, val findings: List<Finding>, val notes: List<String>)

    fun save(ctx: Context, how: String, findings: List<Finding>, notes: List<String>, at: Long = System.currentTimeMillis()) {
        try {
            val arr = JSONArray()
            for (f in findings) arr.put(JSONObject().apply {
                put("source", f.source.name)
                put("title", f.title)
                put("category", f.category.name)
                put("reasons", JSONArray(f.reasons))
                put("details", JSONArray(f.details))
                f.rssi?.let { put("rssi", it) }
                put("level", f.level)
            })
            val o = JSONObject().put("", at).put("how", how).put("findings", arr).put("notes", JSONArray(notes))
            writeAtomic(File(dir(ctx), "last_scan.json"), o.toString())
        } catch (e: Exception) { ZoeLog.log(ctx, "store", "could not save last scan: $e") }
    }

    // Drops the partial-background-check note from the saved scan, if it has one.
    fun clearPartialNote(ctx: Context) {
        val s = load(ctx) ?: return
        val kept = s.notes.filterNot { it.startsWith("Partial background check") }
        if (kept.size == s.notes.size) return
        save(ctx, s.how, s.findings, kept, s.at)
    }

    fun load(ctx: Context): Saved? = try {
        val f = File(dir(ctx), "last_scan.json")
        if (!f.exists()) null else {
            val o = JSONObject(f.readText())
            val arr = o.getJSONArray("findings")
            val list = (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                Finding(
                    source = Source.valueOf(j.getString("source")),
                    title = j.getString("title"),
                    category = Category.valueOf(j.getString("category")),
                    reasons = loadStrs(j.getJSONArray("reasons")),
                    details = loadStrs(j.getJSONArray("details")),
                    rssi = if (j.has("rssi")) j.getInt("rssi") else null,
                    level = j.optInt("level", 0)   // a missing level reads as 0
                )
            }
            Saved(o.getLong(""), o.optString("how", "scan"), list, loadStrs(o.optJSONArray("notes") ?: JSONArray()))
        }
    } catch (e: Exception) { ZoeLog.log(ctx, "store", "could not load last scan: $e"); null }

    private fun loadStrs(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    // Stable identity across scans: trackers by their title, others by their address/id when
    // visible, else by name.
    fun key(f: Finding): String {
        if (f.category == Category.TRACKER) return "TRACKER|${f.title}"
        val ident = f.details.firstNotNullOfOrNull { d ->
            listOf("Router ID ", "Hardware ID ", "Radio ID ", "Address ")
                .firstOrNull { d.startsWith(it) }?.let { d.removePrefix(it).substringBefore(' ') }
        }
        return "${f.source.name}|${ident ?: f.title}"
    }

    /**
     * New since the last check, by stable identity. The first check learns the baseline
     * silently. Every new item is written to the readable log and to logs/new_devices.log.
     */
    fun findNew(ctx: Context, findings: List<Finding>, notify: Boolean): List<Finding> {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        val seen = ZoeIgnore.visible(ctx, findings)
        try {
            recordAppConnections(ctx, seen, System.currentTimeMillis())
        } catch (e: Exception) { ZoeLog.log(ctx, "new", "could not save app connections: $e") }
        val why = LinkedHashMap<String, String>()
        DataUse.alert(ctx, seen)
        val following = Trackers.recordAndCheck(ctx, seen)
        for ((f, reason) in following) why[key(f)] = reason
        val fresh = newDevices(ctx, seen, stamp, why) + newApps(ctx, seen, stamp, why) + following.map { it.first }
        if (fresh.isEmpty()) return emptyList()
        for (f in fresh) {
            val line = "$stamp NEW ${kind(f)}: ${f.title} (${f.source.label}) ${f.details.firstOrNull() ?: ""} | ${why[key(f)] ?: ""}"
            ZoeLog.log(ctx, "new", line)
            try {
                val logs = File(dir(ctx), "logs")
                logs.mkdirs()
                File(logs, "new_devices.log").appendText(line + "\n")
            } catch (e: Exception) { ZoeLog.log(ctx, "new", "log write failed: $e") }
        }
        val all = addNewSince(ctx, fresh, stamp, why)
        if (notify) notifyNew(ctx, all)
        return fresh
    }

    // Sightings are kept for two weeks, then dropped.
    private const val DAY_MS = 86_400_000L
    private const val WINDOW_DAYS = 14

    private fun recordSightings(ctx: Context, keys: List<String>, now: Long) {
        val f = File(dir(ctx), "sightings.txt")
        val kept = if (f.exists())
            f.readLines().filter { (it.substringAfter('\t', "").toLongOrNull() ?: 0L) > now - WINDOW_DAYS * DAY_MS }
        else emptyList()
        writeAtomic(f, (kept + keys.map { "$it\t$now" }).joinToString("\n") + "\n")
    }

    // Every time a phone app is seen online while NOT on screen, remember which app, when, and
    // the open connections read at that moment. Nothing here raises an alert; rows older than
    // two weeks are dropped.
    private fun recordAppConnections(ctx: Context, confirmed: List<Finding>, now: Long) {
        val rows = confirmed.filter { f ->
            f.category == Category.PHONE && f.reasons.any { it.contains("NOT on screen") }
        }.mapNotNull { f ->
            val pkg = AppFacts.pkgOf(f) ?: return@mapNotNull null
            val ports = f.details.firstOrNull { it.startsWith("Open internet connections right now: ") }
                ?.substringAfter(": ") ?: ""
            val upstream = f.details.firstOrNull { it.startsWith("Talking to: ") }
                ?.substringAfter(": ") ?: ""
            "$pkg\t$now\t$ports\t${upstream.replace('\t', ' ')}"
        }
        val f = File(dir(ctx), "app_connections.txt")
        // Nothing to record and no history yet: leave it absent.
        if (rows.isEmpty() && !f.exists()) return
        val kept = if (f.exists())
            f.readLines().filter { (it.split('\t').getOrNull(1)?.toLongOrNull() ?: 0L) > now - WINDOW_DAYS * DAY_MS }
        else emptyList()
        writeAtomic(f, (kept + rows).joinToString("\n") + "\n")
    }

    /** One-line account of an app's recorded online visits while not on screen; null if none. */
    fun appHistory(ctx: Context, pkg: String): String? = try {
        val f = File(dir(ctx), "app_connections.txt")
        val rows = if (f.exists()) f.readLines().map { it.split('\t') }.filter { it[0] == pkg && it.getOrNull(1)?.toLongOrNull() != null } else emptyList()
        if (rows.isEmpty()) null else {
            val newest = rows.maxBy { it[1].toLong() }
            val fmt = SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US)
            val upstream = newest.getOrNull(3)?.takeIf { it.isNotBlank() }?.let { ", talking to: $it" }.orEmpty()
            "Caught online while NOT on screen in ${rows.size} scan${if (rows.size > 1) "" else ""} in the last 14 days, most recently ${fmt.format(Date(newest[1].toLong()))}$upstream. Fine if it is something you expect (music, sync, a camera app): IGNORE stops it being listed."
        }
    } catch (e: Exception) {
        ZoeLog.log(ctx, "new", "app history read failed: $e")
        null
    }

    /**
     * One-line account of a device zoe has met before, for its detail card: when first seen,
     * how many scans in the last two weeks saw it, whether it was found at the same place, and
     * any note on its record. Null when there is nothing recorded yet.
     */
    fun deviceHistory(ctx: Context, f: Finding): String? = try {
        val k = key(f)
        val known = File(dir(ctx), "known_devices.txt")
            .takeIf { it.exists() }?.readLines()?.map { it.split('\t') }?.firstOrNull { it[0] == k }
        val times = File(dir(ctx), "sightings.txt").takeIf { it.exists() }?.readLines()
            ?.mapNotNull { line -> line.split('\t').let { if (it[0] != k) null else it.getOrNull(1)?.toLongOrNull() } }
            ?: emptyList()
        val fmt = SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US)
        val parts = buildList {
            known?.getOrNull(1)?.let { add("First seen $it.") }
            if (times.isNotEmpty()) add("Seen in ${times.size} scan${if (times.size > 1) "" else ""} in the last 14 days, most recently ${fmt.format(Date(times.max()))}.")
            Place.metersBetween(known?.getOrNull(5), known?.getOrNull(6))?.let { away ->
                add(if (away <= Place.SAME_PLACE_M) "Always found at this same place (within about 100 m)." else "First found about ${Place.distanceText(away)} from where it was last found.")
            }
            known?.getOrNull(4)?.takeIf { it.isNotBlank() }?.let { add(it) }
        }.joinToString(" ")
        parts.takeIf { it.isNotBlank() }
    } catch (e: Exception) { ZoeLog.log(ctx, "new", "history read failed: $e"); null }

    // Parses a stamp in the format findNew writes; null if it cannot be read.
    private fun stampMs(s: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(s)?.time
    } catch (e: Exception) { null }

    private fun newDevices(ctx: Context, findings: List<Finding>, stamp: String, why: MutableMap<String, String>): List<Finding> {
        val f = File(dir(ctx), "known_devices.txt")
        val firstEver = !f.exists()
        // Visit record: key, first seen, title, last seen, note, first location, last location.
        // Short rows are padded. Devices zoe already knows are not news, even after an absence;
        // they keep a quiet record of this visit instead.
        val known = LinkedHashMap<String, Array<String>>()
        if (!firstEver) f.readLines().filter { it.isNotBlank() }.forEach { line ->
            val c = line.split('\t')
            known[c[0]] = Array(7) { i -> c.getOrElse(i) { if (i == 1) stamp else "" } }
        }
        val one = findings.filter { it.category == Category.CAMERA || it.category == Category.MIC }
            .distinctBy { key(it) }
        if (one.isEmpty() && !firstEver) return emptyList()
        // Where this scan happened, only looked up when there is something to record.
        val now = System.currentTimeMillis()
        val here = if (one.isNotEmpty()) Place.current(ctx) else null
        val hereTag = here?.let { Place.tag(it) }
        val firstTimers = one.filter { key(it) !in known }
        val repeats = one.filter { key(it) in known }
        // A known device back after more than two weeks gets a note on its record, but no alert.
        repeats.forEach { f ->
            val row = known.getValue(key(f))
            val lastStamp = row[3].ifBlank { row[1] }
            val lastMs = stampMs(lastStamp)
            if (lastMs != null && now - lastMs > WINDOW_DAYS * DAY_MS) {
                val place = Place.metersBetween(hereTag, row[6])
                val placeClause = when {
                    place == null -> ""
                    place <= Place.SAME_PLACE_M -> " Found again at the same place it was last seen (within about 100 m)."
                    else -> " Found again about ${Place.distanceText(place)} from where it was last seen."
                }
                // The record's first-seen date stays put: it is the first-ever-seen date.
                row[4] = "Old device rediscovered on $stamp. Last seen $lastStamp, first seen ${row[1]}.$placeClause"
                ZoeLog.log(ctx, "new", "rediscovered ${f.title}: last seen $lastStamp$placeClause (quiet, no alert)")
            }
            row[3] = stamp
            if (hereTag != null) row[6] = hereTag
        }
        firstTimers.forEach { f ->
            known[key(f)] = arrayOf(key(f), stamp, f.title, stamp, "", hereTag ?: "", hereTag ?: "")
        }
        writeAtomic(f, known.values.joinToString("\n") { it.joinToString("\t") } + "\n")
        // Every camera/mic seen this scan gets a timestamped mark, not just the first-timers.
        try {
            recordSightings(ctx, one.map { key(it) }, now)
        } catch (e: Exception) { ZoeLog.log(ctx, "new", "could not save sightings: $e") }

        if (firstEver) {
            ZoeLog.log(ctx, "new", "first scan: learned ${firstTimers.size} cameras/mics, no alerts")
            return emptyList()
        }
        // Why each first-timer is news: its first reason and the app verdict.
        firstTimers.forEach { f ->
            why[key(f)] = "First time zoe has seen this ${kind(f)}. ${f.reasons.firstOrNull() ?: ""} ${AppFacts.verdict(ctx, f)}".trim()
        }
        return firstTimers
    }

    // A newly listed app is quiet when it is at level 0, every reason is only about talking to
    // the internet, sending information or being allowed Bluetooth, and it has been installed
    // for more than 14 days (or its install age is unknown).
    private fun newAppsQuiet(known: Map<String, Array<String>>, ctx: Context, f: Finding): Boolean {
        if (known[key(f)] != null || f.level != 0) return false
        val pkg = AppFacts.pkgOf(f) ?: return false
        if (f.reasons.isEmpty()) return false   // no reasons: not quiet
        if (!f.reasons.all { r ->
                r.startsWith("talking to the internet") || r.startsWith("sending information") ||
                    r.startsWith("This app is allowed to use Bluetooth")
            }) return false
        val days = AppFacts.installedDaysAgo(ctx, pkg)
        return days == null || days > 14
    }

    // New apps or settings since the last check, and ones that moved up a level. The first
    // check learns silently.
    private fun newApps(ctx: Context, findings: List<Finding>, stamp: String, why: MutableMap<String, String>): List<Finding> {
        val phone = findings.filter { it.category == Category.PHONE }.distinctBy { key(it) }
        if (phone.isEmpty()) return emptyList()
        val f = File(dir(ctx), "known_apps.txt")
        val firstEver = !f.exists()
        val known = LinkedHashMap<String, Array<String>>()   // key, level, date, title
        if (!firstEver) f.readLines().filter { it.isNotBlank() }
            .forEach { val c = it.split('\t'); known[c[0]] = c.toTypedArray() }
        val learn = phone.filter {
            val old = known[key(it)]
            old == null || it.level > (old.getOrNull(1)?.toIntOrNull() ?: 0)
        }
        if (learn.isEmpty() && !firstEver) return emptyList()
        // Quiet ones still get their saved entry below, but never alert.
        val called = learn.filterNot { newAppsQuiet(known, ctx, it) }
        learn.filter { it !in called }.forEach { ZoeLog.log(ctx, "new", "quiet: ${it.title} is long installed and only online, not alerting") }
        learn.forEach { f ->
            val k = key(f)
            val old = known[k]
            val pkg = AppFacts.pkgOf(f)
            if (pkg != null && UploadGuard.exempt(ctx, pkg)) {
                // Exempt: keep the level bookkeeping, raise nothing.
                known[k] = arrayOf(k, f.level.toString(), old?.getOrNull(2) ?: stamp, f.title)
                return@forEach
            }
            // What it is, in one line; reasons the verdict already states are left out.
            val verdict = if (pkg == null) "" else AppFacts.verdict(ctx, f)
            val about = if (pkg != null) " " + AppFacts.whatItIs(ctx, pkg) + " " + verdict else ""
            val reason = f.reasons.filter { r -> !verdict.contains(r, ignoreCase = true) }
            val because = if (reason.isEmpty()) "" else " Why: " + reason.joinToString("; ")
            why[k] = if (old == null) {
                "First time on zoe's list (now under ${levelName(f.level)})." + about + because
            } else {
                "Moved up from ${levelName(old.getOrNull(1)?.toIntOrNull() ?: 0)}" + "" + levelName(f.level) + "." + about + because
            }
            known[k] = arrayOf(k, f.level.toString(), old?.getOrNull(2) ?: stamp, f.title)
        }
        writeAtomic(f, known.values.joinToString("\n") { it.joinToString("\t") } + "\n")
        if (firstEver) { ZoeLog.log(ctx, "new", "first app check: learned ${learn.size} apps and settings, no alerts"); return emptyList() }
        return called.filterNot { f -> AppFacts.pkgOf(f)?.let { UploadGuard.exempt(ctx, it) } == true }
    }

    private fun newSinceFile(ctx: Context) = File(dir(ctx), "new_since.txt")

    /** Newly found items, stacked until cleared. */
    fun newSince(ctx: Context): List<NewItem> = try {
        val f = newSinceFile(ctx)
        if (!f.exists()) emptyList() else f.readLines().filter { it.isNotBlank() }
            .map { line -> line.split('\t').let { NewItem(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }, it.getOrElse(3) { "" }, it.getOrElse(4) { "" }, it.getOrElse(5) { "" }) } }
    } catch (e: Exception) { ZoeLog.log(ctx, "new", "could not read new list: $e"); emptyList() }

    private fun kind(f: Finding): String = when (f.category) {
        Category.CAMERA -> "camera"
        Category.MIC -> "microphone"
        Category.TRACKER -> "tracker"
        else -> "app or setting"
    }

    fun levelName(level: Int) = when (level) {
        1 -> "EXPECTED, BUT NOSY"
        2 -> "CHECK THESE"
        else -> "HAVE ACCESS"
    }

    /** Stack the items just found onto the saved list and persist it. */
    private fun addNewSince(ctx: Context, fresh: List<Finding>, stamp: String, why: Map<String, String>): List<NewItem> {
        val existing = newSince(ctx)
        val added = fresh.map { NewItem(stamp, kind(it), it.title, key(it), (why[key(it)] ?: "").replace('\t', ' ').replace('\n', ' '), AppFacts.pkgOf(it) ?: "") }
        val all = existing + added
        try {
            writeAtomic(newSinceFile(ctx), all.joinToString("\n") { "${it.at}\t${it.kind}\t${it.title}\t${it.key}\t${it.why}\t${it.pkg}" } + "\n")
        } catch (e: Exception) { ZoeLog.log(ctx, "new", "could not save new list: $e") }
        return all
    }

    /** Clears the whole new list and its badge. */
    fun clearNewSince(ctx: Context) {
        val n = newSince(ctx).size
        newSinceFile(ctx).delete()
        clearBadge(ctx)
        ZoeLog.log(ctx, "new", "new list cleared by tap ($n items)")
    }

    /** One zoe-list entry dismissed by tapping it: the entry disappears, the file keeps the rest. */
    fun removeNewSince(ctx: Context, item: NewItem) {
        val rest = newSince(ctx).toMutableList()
        rest.remove(item)
        try {
            if (rest.isEmpty()) { newSinceFile(ctx).delete(); clearBadge(ctx) }
            else writeAtomic(newSinceFile(ctx), rest.joinToString("\n") { "${it.at}\t${it.kind}\t${it.title}\t${it.key}\t${it.why}\t${it.pkg}" } + "\n")
            ZoeLog.log(ctx, "alerts", "dismissed by tap: new ${item.kind} ${item.title} (raised ${item.at})")
        } catch (e: Exception) { ZoeLog.log(ctx, "alerts", "could not dismiss new entry: $e") }
    }

    /** Removes the new-items notification, and with it the launcher badge. */
    fun clearBadge(ctx: Context) {
        try {
            ctx.getSystemService(NotificationManager::class.java).cancel(NOTE_ID)
        } catch (e: Exception) { ZoeLog.log(ctx, "new", "badge clear failed: $e") }
    }

    private const val NOTE_ID = 4800   // the new-items notification

    private fun notifyNew(ctx: Context, all: List<NewItem>) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("") == null)
                nm.createNotificationChannel(android.app.NotificationChannel("", "New cameras, microphones and apps", NotificationManager.IMPORTANCE_HIGH).apply { setShowBadge(true) })
            val title = listOfNotNull(newLabel(all, "camera", "camera"), newLabel(all, "microphone", "microphone"), newLabel(all, "tracker", "tracker following"), newLabel(all, "app or setting", "app")).joinToString(", ")
            val open = Alerts.tap(ctx, 0)
            nm.notify(NOTE_ID,
                NotificationCompat.Builder(ctx, "")
                    .setSmallIcon(R.drawable.ic_stat_zoe)
                    .setContentTitle("$title")
                    .setContentText(all.joinToString { it.title })
                    .setStyle(NotificationCompat.BigTextStyle().bigText(all.joinToString("\n") { "${it.kind}: ${it.title}" }))
                    .setNumber(all.size).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)   // launcher badge count
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build())
            ZoeLog.log(ctx, "new", "notification posted: $title (badge ${all.size})")
        } catch (e: Exception) { ZoeLog.log(ctx, "new", "notification failed: $e") }
    }

    private fun newLabel(all: List<NewItem>, kind: String, word: String): String? {
        val n = all.count { it.kind == kind }
        return if (n == 0) null else "$n new $word" + if (n > 1) "" else ""
    }

    /**
     * Says once per boot, and not in the first 5 minutes after one, that the deeper scan is
     * off until Wireless debugging is turned on.
     */
    fun notifyHelperOff(ctx: Context) {
        try {
            if (android.os.SystemClock.elapsedRealtime() < 5 * 60_000) return
            val boot = android.provider.Settings.Global.getInt(ctx.contentResolver, "boot_count", -1)
            val sp = Store.of(ctx).getSharedPreferences("", Context.MODE_PRIVATE)
            if (sp.getInt("helperOffNotedBoot", -2) == boot) return
            sp.edit().putInt("helperOffNotedBoot", boot).apply()
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("zoe_access") == null)
                nm.createNotificationChannel(android.app.NotificationChannel("zoe_access", "Deeper scan needs a tap", NotificationManager.IMPORTANCE_DEFAULT).apply { setShowBadge(false) })
            val open = Alerts.tap(ctx, 1)
            Alerts.record(ctx, 4801, "zoe: deeper scan is off", "Phone restarted? Turn on Wireless debugging once. No code needed.")
            nm.notify(4801,
                NotificationCompat.Builder(ctx, "zoe_access")
                    .setSmallIcon(R.drawable.ic_stat_zoe)
                    .setContentTitle("zoe: deeper scan is off")
                    .setContentText("Phone restarted? Turn on Wireless debugging once. No code needed.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build())
            ZoeLog.log(ctx, "auto", "helper-off notification posted (boot $boot)")
        } catch (e: Exception) { ZoeLog.log(ctx, "auto", "helper-off notification failed: $e") }
    }

    /** After a reboot, Android will not start zoe's helper by itself. Offer one tap that opens right to "Wireless debugging". */
    fun notifyTurnOnDebugging(ctx: Context, hasWifi: Boolean) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("zoe_access") == null)
                nm.createNotificationChannel(android.app.NotificationChannel("zoe_access", "Deeper scan needs a tap", NotificationManager.IMPORTANCE_DEFAULT).apply { setShowBadge(false) })
            val how = (if (hasWifi) "Turn" else "Connect to Wi-Fi first, then turn") +
                " on Wireless debugging so zoe's helper can start. Tap here to open it. Android ${android.os.Build.VERSION.RELEASE} cannot do this by itself after a restart."
            val intent = android.app.PendingIntent.getActivity(ctx, 5,
                Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
            // Marks any open note under the same id as resolved before recording this one.
            Alerts.resolved(ctx, 4802)
            Alerts.record(ctx, 4802, "zoe: turn on Wireless debugging", how)
            nm.notify(4802,
                NotificationCompat.Builder(ctx, "zoe_access")
                    .setSmallIcon(R.drawable.ic_stat_zoe)
                    .setContentTitle("zoe: turn on Wireless debugging")
                    .setContentText(how)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(how))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build())
            ZoeLog.log(ctx, "auto", "turn-on-Wireless-debugging notification posted (Wi-Fi: $hasWifi)")
        } catch (e: Exception) { ZoeLog.log(ctx, "auto", "turn-on-Wireless-debugging notification failed: $e") }
    }

    /** Wi-Fi is back: ask again for Wireless debugging; tapping opens zoe. */
    fun notifyWifiBack(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("zoe_access") == null)
                nm.createNotificationChannel(android.app.NotificationChannel("zoe_access", "Deeper scan needs a tap", NotificationManager.IMPORTANCE_DEFAULT).apply { setShowBadge(false) })
            val open = Alerts.tap(ctx, 1)
            val how = "Turn on Wireless debugging so zoe's deeper scan can start again. No code needed."
            Alerts.resolved(ctx, 4802)   // replaces any open note under the same id
            Alerts.record(ctx, 4802, "", how)
            nm.notify(4802,
                NotificationCompat.Builder(ctx, "zoe_access")
                    .setSmallIcon(R.drawable.ic_stat_zoe)
                    .setContentTitle("")
                    .setContentText(how)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build())
            ZoeLog.log(ctx, "auto", "Wi-Fi-back notification posted")
        } catch (e: Exception) { ZoeLog.log(ctx, "auto", "Wi-Fi-back notification failed: $e") }
    }
}
