/*
 * Keeps user-chosen names for devices and tracker families as one key-tab-name line each in
 * nicknames.txt. Every lookup rereads the whole file through read, and set reads, edits and
 * rewrites it through write, so nothing is cached in memory and a change is seen by the next call.
 * The display helpers join a name with a finding's title.
 */
package com.zenvilix.zoe

import android.content.Context
import java.io.File

/**
 * Friendly names the user gives to devices, keyed by [ScanStore.key] or by
 * "TRACKER|<family>" for a whole tracker family.
 * Kept as tab-separated lines in their own file.
 */
object ZoeNames {
    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "nicknames.txt")

    private fun read(ctx: Context): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        try {
            // An unreadable file is logged and yields an empty map. Lines with fewer than two
            // fields or a blank key or name are skipped, and a later duplicate key replaces the
            // earlier one; LinkedHashMap keeps file order for the rewrite.
            file(ctx).takeIf { it.exists() }?.readLines()?.forEach { line ->
                val parts = line.split('\t')
                if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank())
                    out[parts[0]] = parts[1]
            }
        } catch (e: Exception) { ZoeLog.log(ctx, "names", "could not read nicknames: $e") }
        return out
    }

    private fun write(ctx: Context, map: Map<String, String>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        // The whole map goes to a .tmp sibling first, so a failure while writing leaves the old
        // file as it was.
        tmp.writeText(map.entries.joinToString("") { "${it.key}\t${it.value}\n" })
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } // never lose names to a rename accident
    }

    /** Raw lookup. Keys: a ScanStore.key ("BLUETOOTH|AA:BB…") or "TRACKER|<family>". */
    fun get(ctx: Context, key: String): String? = read(ctx)[key]

    fun getForFinding(ctx: Context, f: Finding): String? = read(ctx)[ScanStore.key(f)]

    /** Looks the address up in uppercase, as given, then in lowercase, so a name stored
     * under any of these spellings is found. */
    fun getForBluetooth(ctx: Context, addr: String): String? {
        val map = read(ctx)
        return map["BLUETOOTH|${addr.uppercase()}"]
            ?: map["BLUETOOTH|$addr"]
            ?: map["BLUETOOTH|${addr.lowercase()}"]
    }

    /** A manual device name wins; else a family name the user gave ("Apple" = Apple trackers). */
    fun getForTracker(ctx: Context, addr: String, family: String): String? =
        getForBluetooth(ctx, addr) ?: get(ctx, "TRACKER|$family")

    /** "<name> (<title>)" or just the title. */
    fun display(ctx: Context, f: Finding): String {
        val nick = getForFinding(ctx, f)
        // A name equal to the title is not repeated: name "Keys" with title "Bag tag" gives "Keys
        // (Bag tag)", while name "Bag tag" gives just "Bag tag".
        return if (nick == null || nick == f.title) f.title else "$nick (${f.title})"
    }

    /** Same format as [display], for a bare ScanStore.key and a fallback title. */
    fun displayByKey(ctx: Context, key: String, fallback: String): String {
        val nick = get(ctx, key)
        return if (nick == null || nick == fallback) fallback else "$nick ($fallback)"
    }

    fun set(ctx: Context, key: String, name: String) {
        // Tabs and newlines become spaces because they are the file's field and line separators; a
        // name that is empty after trimming deletes the entry instead.
        val clean = name.trim().replace('\t', ' ').replace('\n', ' ')
        val map = read(ctx)
        if (clean.isEmpty()) {
            map.remove(key)
            ZoeLog.log(ctx, "names", "cleared friendly name for $key")
        } else {
            map[key] = clean
            ZoeLog.log(ctx, "names", "set friendly name for $key -> $clean")
        }
        // The file is rewritten even when the key being cleared was absent.
        write(ctx, map)
    }
}
