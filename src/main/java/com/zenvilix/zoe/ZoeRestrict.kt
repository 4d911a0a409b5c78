package com.zenvilix.zoe

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Battery-Restricted ("foreground only") apps, set through the Shizuku shell.
 *
 *  Fully reversible: unrestrict restores RUN_IN_BACKGROUND.
 *  Everything here is a targeted action on a package the user tapped. */
object ZoeRestrict {

    data class Entry(val pkg: String, val name: String, val at: String)

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "restricted.txt")

    /** Restricted packages, as recorded by us: one tab-separated line per package. */
    fun list(ctx: Context): List<Entry> = try {
        /**
         * A missing file gives an empty list. A line holding only a package uses the package as
         * its name and an empty time.
         */
        file(ctx).takeIf { it.exists() }?.readLines().orEmpty()
            .filter { it.isNotBlank() }
            .map { l -> l.split('\t').let { parts -> Entry(parts[0], parts.getOrElse(1){parts[0]}, parts.getOrElse(2){""}) } }
    } catch (e: Exception) { ZoeLog.log(ctx, "restrict", "could not read restricted list: $e"); emptyList() }

    fun isRestricted(ctx: Context, pkg: String) = list(ctx).any { it.pkg == pkg }

    // Writes to a temporary file first, then renames it over the list.
    private fun write(ctx: Context, entries: List<Entry>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(entries.joinToString("\n", postfix = "\n") { "${it.pkg}\t${it.name}\t${it.at}" })
        // If renaming over the old list fails, the old file is deleted and the rename is tried
        // once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** Set an app to Battery Restricted and record it.
     *
     *  Returns false if the package name is invalid, is our own, no shell is available,
     *  or a command fails. */
    fun restrict(ctx: Context, pkg: String, name: String): Boolean {
        // Only letters, digits, '_' and '.' pass, so pkg brings no spaces or shell characters into
        // the commands below. Our own package is refused.
        if (!Regex("[A-Za-z0-9_.]+").matches(pkg) || pkg == ctx.packageName) return false
        val sh = ZoeShizuku.shell(ctx) ?: return false
        return try {
            // Force-stop runs last, after background running is denied. If any command throws, the
            // earlier ones stay applied and nothing is recorded.
            sh("appops set $pkg RUN_IN_BACKGROUND ignore")
            sh("appops set $pkg RUN_ANY_IN_BACKGROUND ignore")
            sh("am set-standby-bucket $pkg restricted")
            sh("am force-stop $pkg")
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
            // Any old entry is dropped first, so each package keeps one line with the newest time.
            write(ctx, list(ctx).filterNot { it.pkg == pkg } + Entry(pkg, name, at))
            ZoeLog.log(ctx, "restrict", "FOREGROUND ONLY set by tap: $name ($pkg)")
            true
        } catch (e: Throwable) { ZoeLog.log(ctx, "restrict", "restrict($pkg) failed: $e"); false }
    }

    /** Clear Battery Restricted and drop the app from the list. */
    fun unrestrict(ctx: Context, pkg: String): Boolean {
        if (!Regex("[A-Za-z0-9_.]+").matches(pkg)) return false
        val sh = ZoeShizuku.shell(ctx) ?: return false
        return try {
            sh("appops set $pkg RUN_IN_BACKGROUND allow")
            sh("appops set $pkg RUN_ANY_IN_BACKGROUND allow")
            sh("am set-standby-bucket $pkg active")
            val entry = list(ctx).firstOrNull { it.pkg == pkg }
            write(ctx, list(ctx).filterNot { it.pkg == pkg })
            ZoeLog.log(ctx, "restrict", "FOREGROUND ONLY cleared by tap: ${entry?.name ?: pkg} ($pkg)")
            true
        } catch (e: Throwable) { ZoeLog.log(ctx, "restrict", "unrestrict($pkg) failed: $e"); false }
    }
}
