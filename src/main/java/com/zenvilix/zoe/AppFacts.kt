/*
 * Turns a Finding and the phone's package records into short plain-English text: what an installed
 * app is, how it got there, and a one-line verdict on whether to worry. pkgOf pulls the package
 * name out of the Finding's details. The private lookups info and isSystem, with installedDaysAgo,
 * read PackageManager facts that whatItIs and verdict combine into sentences. Every PackageManager
 * query is wrapped so that a missing package or a failed call gives null or a fallback string
 * instead of throwing. No state is kept between calls, so the methods can be called in any order.
 */
package com.zenvilix.zoe

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Plain-English “what is it” and “should I worry” for a Finding.
 * Pure local logic reading install facts from the phone; nothing leaves the device.
 */
object AppFacts {

    /**
     * Milliseconds in a day; integer division against it truncates, so 47 hours since install
     * counts as 1 day.
     */
    private const val DAY = 24L * 3600_000L
    /**
     * Install times before this cutoff are treated as unknown, so a bad timestamp doesn't turn
     * into a huge day count.
     */
    private const val YEAR_2000 = 946_684_800_000L // guard against bogus install times

    /**
     * Installer package names that earn the "from <store>" wording in whatItIs; any installer not
     * listed is shown by its raw package name.
     */
    private val STORES = mapOf(
        "com.android.vending" to "Google Play",
        "com.sec.android.app.samsungapps" to "Samsung Galaxy Store",
        "com.amazon.venezia" to "Amazon Appstore",
        "com.huawei.appmarket" to "Huawei AppGallery",
        "com.xiaomi.market" to "Xiaomi GetApps",
        "com.heytap.market" to "OPPO App Market",
    )

    /** The package behind an app/process Finding (details hold "App ID <pkg>"), or null. */
    fun pkgOf(f: Finding): String? =
        f.details.firstOrNull { it.startsWith("App ID ") }?.removePrefix("App ID ")?.trim()

    /**
     * Any failure, including a package that isn't installed, becomes null, so callers only need a
     * null check.
     */
    private fun info(ctx: Context, pkg: String): PackageInfo? = try {
        // Direct-boot aware and unaware components
        val flags = PackageManager.MATCH_DIRECT_BOOT_AWARE or PackageManager.MATCH_DIRECT_BOOT_UNAWARE
        // API 33 and up take a PackageInfoFlags wrapper; older versions take the plain int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(pkg, flags)
    } catch (_: Exception) { null }

    /** The app's own icon, or null if it isn't installed. */
    fun icon(ctx: Context, pkg: String?): Drawable? =
        try { if (pkg == null) null else ctx.packageManager.getApplicationIcon(pkg) }
        catch (_: Exception) { null }

    /** Find an installed app's package by its launcher label. */
    fun pkgByTitle(ctx: Context, title: String): String? {
        // Returns the first app whose label matches exactly, case included; with duplicate labels
        // the winner depends on the list order. Returns null when nothing matches or the query
        // fails.
        return try {
            val pm = ctx.packageManager
            val apps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            else @Suppress("DEPRECATION") pm.getInstalledApplications(0)
            apps.firstOrNull { pm.getApplicationLabel(it).toString() == title }?.packageName
        } catch (_: Exception) { null }
    }

    /** Days since the app was first installed, or null if unknown/not installed. */
    fun installedDaysAgo(ctx: Context, pkg: String): Long? {
        val p = info(ctx, pkg) ?: return null
        val t = p.firstInstallTime
        // Example: installed 3.5 days ago gives 302,400,000 ms / DAY = 3 after truncation.
        return if (t < YEAR_2000) null else (System.currentTimeMillis() - t) / DAY
    }

    private fun isSystem(ai: ApplicationInfo): Boolean =
        ai.flags and ApplicationInfo.FLAG_SYSTEM != 0

    /** What the app actually is + how it got on the phone. */
    fun whatItIs(ctx: Context, pkg: String): String {
        val p = info(ctx, pkg) ?: return "No longer installed on this phone."
        // A package with no applicationInfo yields an empty description rather than a partial one.
        val ai = p.applicationInfo ?: return ""

        // The game check comes first, so a built-in game is still described as "A game".
        val kind = when {
            ai.category == ApplicationInfo.CATEGORY_GAME -> "A game"
            isSystem(ai) -> "Part of the phone (built in or from your carrier or maker)"
            else -> "An app"
        }

        // The install-source API exists from API 30; earlier versions use the deprecated call.
        // Either one failing just leaves the installer unknown.
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ctx.packageManager.getInstallSourceInfo(pkg).installingPackageName
            else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(pkg)
        } catch (_: Exception) { null }
        // A known store wins even for system apps. A system app with an unknown installer "came
        // with the phone". Only a non-system app with no installer is called side-loaded.
        val origin = when {
            installer != null && STORES.containsKey(installer) -> "from ${STORES[installer]}"
            isSystem(ai) -> "came with the phone"
            installer == null -> "put on by a computer or developer tool, not a store"
            else -> "from $installer, not a major app store"
        }

        val ageDays = installedDaysAgo(ctx, pkg)
        // The date is formatted in the device's default time zone. The suffix reads "(today)" for
        // 0 days, "(yesterday)" for 1, and otherwise the count.
        val age = if (ageDays == null) ""
            else ", first installed " +
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(Date(p.firstInstallTime)) +
                when {
                    ageDays == 0L -> " (today)"
                    ageDays == 1L -> " (yesterday)"
                    else -> " ($ageDays days ago)"
                }

        val version = p.versionName ?: "unknown"
        // Example result: "A game, came with the phone. Version unknown."
        return "$kind, $origin$age. Version $version."
    }

    /** Should the user worry? A calm one-line answer per category. */
    fun verdict(ctx: Context, f: Finding): String {
        val pkg = pkgOf(f)

        // Camera and mic findings get a network-style verdict with no install details.
        if (f.category == Category.CAMERA || f.category == Category.MIC) {
            // all() is true on an empty list, so a camera or mic finding with no reasons also gets
            // the "seen earlier" text.
            val allSeenThere = f.reasons.all { it.startsWith("Listed as new") || it.startsWith("Saved at ") }
            if (allSeenThere || f.reasons.firstOrNull()?.startsWith("Not in the current scan") == true) {
                return "zoe saw it earlier but not in the latest scan. " +
                    "Normal for something that is switched off or asleep. " +
                    "Worth finding if you do not know what it is."
            }
            return "zoe sees that it is on your network. It cannot see what it sends. " +
                "Normal if it is one of yours."
        }

        // Past this point, a finding with no "App ID" detail gets an empty verdict.
        if (pkg == null) return ""

        // Higher-level findings lead with their first reason.
        if (f.level >= 2) {
            // Level 2 and above skip the install lookups; with no reasons this returns just "Worth
            // a look: ".
            return "Worth a look: ${f.reasons.firstOrNull() ?: ""}"
        }

        val p = info(ctx, pkg)
        val ai = p?.applicationInfo
        // If the package is gone, ai is null and both flags come out false.
        val isGame = ai?.category == ApplicationInfo.CATEGORY_GAME
        val isSys = ai?.let(::isSystem) ?: false
        // The non-empty check stops an empty reasons list from counting as network-only.
        val onlyNetwork = f.reasons.isNotEmpty() &&
            f.reasons.all { it.startsWith("talking to the internet") }

        // This also catches an empty reasons list, since all() is true on an empty list.
        if (f.reasons.all { it.startsWith("Listed as new") }) {
            val days = installedDaysAgo(ctx, pkg)
            return when {
                isGame -> "A game that was online when zoe checked. Games contact " +
                    "ad and score servers all the time, often through Google or other ad networks. " +
                    "Tap SCAN while it is open to see who it talks to."
                // More than 14 days counts as long-installed, so 15 days qualifies and 14 does
                // not. Unknown age falls through to the generic text.
                isSys || (days != null && days > 14L) ->
                    "A long-installed or built-in app that was online when zoe checked. That is " +
                    "routine. Tap SCAN to see who it is talking to."
                else ->
                    "An app that was online when zoe checked. Tap SCAN to see who it is talking " +
                    "to and what it is allowed to use."
            }
        }

        // Who it was talking to, if the finding recorded it, so the user can judge.
        val talking = f.details.firstOrNull { it.startsWith("Talking to: ") }
            ?.removePrefix("Talking to: ")?.let { " It was talking to: $it." }.orEmpty()

        val days = installedDaysAgo(ctx, pkg)

        // Apps that were only online, while not on screen.
        if (onlyNetwork) {
            // System apps skip this off-screen text and get the routine wording below.
            val offScreen = f.reasons.any { it.contains("NOT on screen") }
            if (offScreen && !isSys) {
                return "It was online while you were not using it.$talking Many apps do " +
                    "this on purpose (mail, photo backup, camera apps, games loading ads). Fine " +
                    "if you expect it; IGNORE stops it being listed. zoe cannot see what was sent."
            }
        }

        // The branches are checked in order, so the game wording beats the long-installed wording.
        // In the last branch, trimEnd removes only the final period: ["Uses camera.", "New"] gives
        // "Uses camera.; New.".
        return when {
            onlyNetwork && isGame ->
                "Usual. Games contact ad and score servers all the time, often through " +
                "Google or other ad networks.$talking zoe cannot see what was sent."
            onlyNetwork && (isSys || (days != null && days > 14L)) ->
                "Usual. A long-installed or built-in app checking in with its company is " +
                "routine, and it has no camera, microphone or screen access.$talking"
            onlyNetwork -> "Usual for a new app. Many apps connect right after being " +
                "installed.$talking It has no camera, microphone or screen access."
            else ->
                "Not a problem by itself. Worth knowing: " +
                    f.reasons.joinToString("; ").trimEnd('.') + "."
        }
    }
}
