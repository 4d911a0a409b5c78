package com.zenvilix.zoe

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The frozen list: apps the owner froze, kept in `frozen.txt` as
 * `pkg<TAB>name<TAB>at` lines.
 *
 * Freezing goes through the Shizuku shell with `pm disable-user --user 0`.
 * System apps that stay enabled fall back to `pm uninstall -k --user 0`, and
 * anything still not frozen falls back to `pm suspend --user 0`. Unfreezing
 * reverses these with `pm unsuspend`, `pm install-existing` and `pm enable`.
 */
object ZoeFrozen {

    data class Entry(val pkg: String, val name: String, val at: String)

    private fun file(ctx: Context) = File(Store.of(ctx).filesDir, "frozen.txt")
    private fun prefs(ctx: Context) =
        Store.of(ctx).getSharedPreferences("zoe_frozen", Context.MODE_PRIVATE)

    private fun read(ctx: Context): List<Entry> {
        return try {
            val f = file(ctx)
            (if (f.exists()) f.readLines() else emptyList())
                .filter { it.isNotBlank() }
                .map { line ->
                    val p = line.split('\t')
                    // A line with only a package name gets that name as its label and an empty
                    // time.
                    Entry(p[0], if (p.size > 1) p[1] else p[0], if (p.size > 2) p[2] else "")
                }
        } catch (e: Exception) {
            ZoeLog.log(ctx, "freeze", "could not read frozen list: $e")
            emptyList()
        }
    }

    /** The enabled state of a package (COMPONENT_ENABLED_STATE_DEFAULT
     *  = 0, ENABLED = 1, DISABLED = 2, DISABLED_USER = 3, DISABLED_UNTIL_USED = 4),
     *  or -1 when the lookup fails. */
    fun state(ctx: Context, pkg: String): Int = try {
        // The -1 from a failed lookup matches no disabled state, so callers treat it as not
        // frozen.
        ctx.packageManager.getApplicationEnabledSetting(pkg)
    } catch (e: Exception) {
        -1
    }

    /** True when the package manager cannot find the package, even among
     *  disabled components. */
    fun isUninstalledForUser(ctx: Context, pkg: String): Boolean = try {
        // Without MATCH_UNINSTALLED_PACKAGES, a package removed for this user with `uninstall -k`
        // is not found, so it reads as uninstalled.
        ctx.packageManager.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS)
        false
    } catch (e: PackageManager.NameNotFoundException) {
        true
    } catch (e: Exception) {
        // Any other lookup failure reads as installed.
        false
    }

    /** True while the package is suspended (`pm suspend`), which freezePkg uses
     *  as its last fallback. */
    fun isSuspended(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.isPackageSuspended(pkg)
    } catch (e: Exception) {
        false
    }

    /** True for system apps and updated system apps. */
    fun isSystemApp(ctx: Context, pkg: String): Boolean = try {
        // MATCH_UNINSTALLED_PACKAGES keeps the flags readable after a system app was uninstalled
        // for this user.
        val f = ctx.packageManager.getApplicationInfo(
            pkg,
            PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS
        ).flags
        f and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    } catch (e: Exception) { false }

    /** True when the app cannot be relayed to right now. */
    fun isFrozenNow(ctx: Context, pkg: String): Boolean =
        isUninstalledForUser(ctx, pkg) ||
            when (state(ctx, pkg)) {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> true
                // Disabled-until-used alone does not count here: it is frozen only when the
                // package is suspended as well.
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> isSuspended(ctx, pkg)
                else -> false
            }

    private fun isOff(ctx: Context, pkg: String): Boolean {
        // This is broader than isFrozenNow, since disabled-until-used counts as off even when not
        // suspended; list and unfreeze judge by this, while refreeze judges by isFrozenNow.
        if (isUninstalledForUser(ctx, pkg) || isSuspended(ctx, pkg)) return true
        return when (state(ctx, pkg)) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> true
            else -> false
        }
    }

    /** Every entry of the frozen list, regardless of Android's current
     *  enabled-state. */
    fun all(ctx: Context): List<Entry> = read(ctx)

    /** Entries whose packages are still off. */
    fun list(ctx: Context): List<Entry> {
        return read(ctx).filter { isOff(ctx, it.pkg) }
    }

    /** The last caller that disabled this package, as reported by dumpsys,
     *  or "unknown". */
    fun lastDisabler(ctx: Context, pkg: String): String {
        // The package name goes into a shell command line.
        if (!Regex("[A-Za-z0-9_.]+").matches(pkg)) return "unknown"
        return try {
            val out = ZoeShizuku.shell(ctx)?.invoke(
                "dumpsys package $pkg | grep lastDisabledCaller | head -n 1"
            ).orEmpty()
            // A line like `lastDisabledCaller: x` yields `x`; empty output falls through to
            // "unknown".
            val caller = out.substringAfter(':').trim()
            caller.ifBlank { "unknown" }
        } catch (e: Throwable) { "unknown" }
    }

    /** Freeze an installed package without adding it to the frozen list.
     *  Tries `pm disable-user`, then for system apps uninstall-for-user, then
     *  `pm suspend`, and reports whether the package ended up frozen. */
    fun freezePkg(ctx: Context, pkg: String): Boolean {
        // The package name goes into shell command lines, and this app never freezes itself.
        if (!Regex("[A-Za-z0-9_.]+").matches(pkg) || pkg == ctx.packageName) return false
        val sh = ZoeShizuku.shell(ctx) ?: return false
        return try {
            // Stop the app before disabling it.
            sh("am force-stop $pkg")
            val preState = state(ctx, pkg)
            // A package already in disabled-until-used skips disable-user and goes on to the
            // fallbacks, because isFrozenNow counts that state as frozen only while the package is
            // also suspended.
            if (preState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                sh("pm disable-user --user 0 $pkg")
            }
            if (isFrozenNow(ctx, pkg)) {
                true
            } else {
                if (isSystemApp(ctx, pkg)) {
                    val out = sh("pm uninstall -k --user 0 $pkg").trim()
                    ZoeLog.log(ctx, "freeze", "state $preState system app fallback (uninstall -k --user 0) for $pkg: $out")
                    if (isFrozenNow(ctx, pkg)) return true
                }
                val out = sh("pm suspend --user 0 $pkg").trim()
                ZoeLog.log(ctx, "freeze", "state $preState suspend fallback for $pkg: $out")
                isFrozenNow(ctx, pkg)
            }
        } catch (t: Throwable) {
            ZoeLog.log(ctx, "freeze", "freezePkg($pkg) failed: $t"); false
        }
    }

    /** Re-freeze one entry if it is no longer frozen. Every attempt is logged;
     *  after a failure the package is skipped until the backoff has passed. */
    fun refreeze(ctx: Context, e: Entry): Boolean {
        if (isFrozenNow(ctx, e.pkg)) return true
        val pr = prefs(ctx)
        val now = System.currentTimeMillis()
        val lastFail = pr.getLong("fail_${e.pkg}", 0L)
        // A stored time of 0 means no failure is recorded; the backoff is 6 × 60 × 60,000 =
        // 21,600,000 ms, or 6 hours.
        if (lastFail > 0 && now - lastFail < FAIL_BACKOFF_MS) return false

        val preState = state(ctx, e.pkg)
        val disabler = lastDisabler(ctx, e.pkg)
        ZoeLog.log(ctx, "freeze",
            "FREEZE CHANGED: ${e.name} (${e.pkg}) was frozen ${e.at}, Android now has it in state $preState " +
            "(suspended=${isSuspended(ctx, e.pkg)}), last changed by $disabler; attempting refreeze")
        // A false result from an invalid name or a missing shell also starts the backoff.
        val ok = freezePkg(ctx, e.pkg)
        if (ok) {
            pr.edit().remove("fail_${e.pkg}").apply()
            ZoeLog.log(ctx, "freeze",
                "REFROZE ${e.name} (${e.pkg}): state=${state(ctx, e.pkg)}, suspended=${isSuspended(ctx, e.pkg)}, " +
                "uninstalledForUser=${isUninstalledForUser(ctx, e.pkg)}")
        } else {
            // Remember the failure so the next attempts back off.
            pr.edit().putLong("fail_${e.pkg}", now).apply()
            ZoeLog.log(ctx, "freeze",
                "REFREEZE FAILED for ${e.name} (${e.pkg}): still state=${state(ctx, e.pkg)}, " +
                "suspended=${isSuspended(ctx, e.pkg)}; backing off for 6 hours")
        }
        return ok
    }

    /** How long refreeze waits after a failed attempt before trying the same
     *  package again. */
    private const val FAIL_BACKOFF_MS = 6 * 60 * 60_000L

    /** Disabled packages in the disabled-until-used state that are not in our
     *  frozen list, as label to package name, sorted by label. */
    fun dormant(ctx: Context): List<Pair<String, String>> = try {
        val mine = read(ctx).map { it.pkg }.toSet()
        val out = ZoeShizuku.shell(ctx)?.invoke("pm list packages -d").orEmpty()
        // `pm list packages -d` prints lines of the form `package:<name>`.
        out.lines().map { it.trim().removePrefix("package:") }
            .filter { it.isNotBlank() }
            .filter { it !in mine && state(ctx, it) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED }
            .map { pkg ->
                val label = try {
                    // If the label lookup fails, the package name stands in as the label.
                    ctx.packageManager.getApplicationLabel(
                        ctx.packageManager.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS)
                    ).toString()
                } catch (e: Exception) { pkg }
                label to pkg
            }
            .sortedBy { it.first.lowercase() }
    } catch (t: Throwable) {
        ZoeLog.log(ctx, "freeze", "could not list dormant apps: $t"); emptyList()
    }

    private fun write(ctx: Context, entries: List<Entry>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        // Each entry ends with a newline, so an empty list writes one blank line, which read
        // skips.
        tmp.writeText(entries.joinToString("\n", postfix = "\n") { "${it.pkg}\t${it.name}\t${it.at}" })
        // If the rename onto an existing file fails, the old file is deleted and the rename is
        // tried once more; a second failure throws.
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) error("could not save frozen list") }
    }

    /** Add an entry (no dupes). */
    fun add(ctx: Context, pkg: String, name: String, auto: Boolean = false) {
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // Re-adding a listed package drops the old entry and appends a fresh one with the current
        // time.
        val cur = read(ctx).filter { it.pkg != pkg }
        write(ctx, cur + Entry(pkg, name, at))
        // A new freeze clears any backoff, so the next refreeze may try at once.
        prefs(ctx).edit().remove("fail_$pkg").apply()
        ZoeLog.log(ctx, "freeze",
            "FROZEN ${if (auto) "by the upload guard" else "by tap"}: $name ($pkg)")
    }

    fun remove(ctx: Context, pkg: String) {
        // Read the name before dropping the entry so the log can show it.
        val name = read(ctx).firstOrNull { it.pkg == pkg }?.name ?: return
        write(ctx, read(ctx).filter { it.pkg != pkg })
        prefs(ctx).edit().remove("fail_$pkg").apply()
        ZoeLog.log(ctx, "freeze", "UNFROZEN by tap: $name ($pkg)")
    }

    /** Owner unfreeze: unsuspend, reinstall for the user and re-enable as
     *  needed. The entry is removed from the list only when the package is no
     *  longer off. */
    fun unfreeze(ctx: Context, pkg: String): Boolean {
        // The package name goes into shell command lines.
        if (!Regex("[A-Za-z0-9_.]+").matches(pkg)) return false
        val sh = ZoeShizuku.shell(ctx) ?: return false
        if (isSuspended(ctx, pkg)) {
            sh("pm unsuspend --user 0 $pkg")
        }
        // Disabled-until-used packages also get install-existing, not only packages uninstalled
        // for the user.
        if (isUninstalledForUser(ctx, pkg) || state(ctx, pkg) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            sh("pm install-existing --user 0 $pkg")
        }
        // The state is read again here because the unsuspend and install-existing steps above may
        // have changed it.
        when (state(ctx, pkg)) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> sh("pm enable --user 0 $pkg")
        }
        // Success is judged by the package's state afterwards, not by the output of the shell
        // commands.
        val resurrected = !isOff(ctx, pkg)
        if (resurrected) {
            remove(ctx, pkg)
        } else {
            ZoeLog.log(
                ctx,
                "freeze",
                "unfreeze of $pkg incomplete: state=${state(ctx, pkg)}, suspended=${isSuspended(ctx, pkg)}, uninstalledForUser=${isUninstalledForUser(ctx, pkg)}",
            )
        }
        return resurrected
    }

}
