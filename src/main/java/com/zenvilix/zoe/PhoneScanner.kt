package com.zenvilix.zoe

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.security.KeyStore
import java.security.cert.X509Certificate

/** Looks for things on the phone that should not be there: apps with too much access, like screen reading or admin control. */
class PhoneScanner(private val ctx: Context, private val errors: MutableList<String>) {

    private val pm = ctx.packageManager

    // The data-use report from the latest scan, read again by judgeApp.
    private var data: DataUse.Report? = null

    // Apps where Bluetooth is expected: audio and maps apps, and accessories by name.
    private fun bluetoothExpected(ai: ApplicationInfo, label: String, pkg: String): Boolean {
        if (ai.category == ApplicationInfo.CATEGORY_AUDIO || ai.category == ApplicationInfo.CATEGORY_MAPS) return true
        return Regex("watch|wear|buds|earbud|earphone|headphone|headset|speaker|sound|audio|" +
            "music|fitness|health|smartthings|printer|remote|controller|gadgetbridge|tone ?free|accessory")
            .containsMatchIn((label + " " + pkg).lowercase())
    }

    /** An app talking to the internet while it is not on screen. */
    class Caught(val pkg: String, val label: String, val where: String, val suspicious: Boolean)

    // Installed by Samsung's watch app, and that app is genuine.
    private fun fromWatchApp(installer: String?): Boolean {
        if (installer != WATCH_APP) return false
        // Trust it only when the watch app itself is built in or came from a store.
        return try {
            if (pm.getApplicationInfo(WATCH_APP, LOCKED_TOO).flags and ApplicationInfo.FLAG_SYSTEM != 0) return true
            val watchInstaller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                pm.getInstallSourceInfo(WATCH_APP).installingPackageName
            else pm.getInstallerPackageName(WATCH_APP)
            watchInstaller in STORES
        } catch (_: Exception) { false }
    }

    // Our other apps are skipped unless the user asked to watch them too.
    private fun skippedAsOwn(pkg: String): Boolean =
        pkg.startsWith("com.zenvilix.") && !ZoePrefs.watchOwn(ctx)

    // True if the app has an info or launcher activity.
    private fun hasIcon(pkg: String): Boolean {
        for (category in listOf(Intent.CATEGORY_INFO, Intent.CATEGORY_LAUNCHER)) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(pkg)
            val hits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(LOCKED_TOO.toLong()))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(intent, LOCKED_TOO)
            if (hits.isNotEmpty()) return true
        }
        return false
    }

    fun offScreenNow(shell: (String) -> String): List<Caught> {
        val front = foreground(shell) ?: return emptyList()
        val dest = liveDestinations(shell)
        val owners = try { Owners.lookup(ctx, dest.values.flatten().toSet()) } catch (e: Throwable) {
            errors.add("Owner lookup failed: ${e.message ?: e}"); emptyMap()
        }
        val out = mutableListOf<Caught>()
        for ((uid, ips) in dest) {
            val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: continue  // no package for this uid: skip
            if (pkg == ctx.packageName || skippedAsOwn(pkg)) continue
            if (front.awake && front.top == pkg) continue  // on screen, you can see it
            val ai = try { pm.getApplicationInfo(pkg, LOCKED_TOO) } catch (_: Exception) { continue }
            if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue  // built-in: out of scope here
            val installer: String? = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(pkg).installingPackageName
                else pm.getInstallerPackageName(pkg)
            } catch (_: Exception) { null }
            // Not suspicious: a watch helper, or a store app with an icon.
            val suspicious = !(fromWatchApp(installer) || (installer in STORES && hasIcon(pkg)))
            out.add(Caught(pkg, pm.getApplicationLabel(ai).toString(),
                ips.map { owners[it] ?: "unknown owner" }.distinct().joinToString(", "), suspicious))
        }
        return out
    }

    // history = false skips the on-screen check and the camera and microphone history.
    fun scan(shell: ((String) -> String)?, history: Boolean = true): List<Finding> {
        val out = mutableListOf<Finding>()
        out += phoneSettings()

        val access = enabledPackages(Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
        val listeners = enabledPackages(Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners"))
        val admins = try {
            ctx.getSystemService(DevicePolicyManager::class.java)?.activeAdmins
                ?.map { it.packageName }?.toSet() ?: emptySet()
        } catch (e: Exception) { errors.add("Could not read device admin apps: $e"); emptySet() }

        val live = shell?.let { liveConnections(it) } ?: emptyMap()
        val front = if (history && shell != null) foreground(shell) else null
        val dest = try {
            shell?.let { liveDestinations(it) } ?: emptyMap()
        } catch (e: Throwable) { errors.add("Connection owners not read: ${e.message ?: e}"); emptyMap() }
        val owners = try { Owners.lookup(ctx, dest.values.flatten().toSet()) } catch (e: Throwable) {
            errors.add("Owner lookup failed: ${e.message ?: e}"); emptyMap()
        }
        val uses = if (history) (shell?.let { usageLog(it) } ?: emptyMap()) else emptyMap()
        // Per-app data counts are a Pro feature: the scan still runs for free users, the figures just stay out.
        val report = if (ZoePrefs.isPro(ctx)) {
            try { DataUse.read(ctx, errors) } catch (e: Throwable) {
                errors.add("Data counts not read: ${e.message ?: e}"); null
            }
        } else null
        data = report
        val flags = PackageManager.GET_PERMISSIONS or LOCKED_TOO
        val pkgs = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
            else @Suppress("DEPRECATION") pm.getInstalledPackages(flags)
        } catch (e: Exception) { errors.add("Could not list apps: $e"); emptyList() }

        val frozenHere = try { ZoeFrozen.list(ctx).map { it.pkg }.toSet() } catch (_: Throwable) { emptySet() }
        for (p in pkgs) {
            if (p.packageName in frozenHere) continue  // Zoe froze it: read as nothing until thawed
            val uid = p.applicationInfo?.uid ?: -1
            val owner = dest[uid]?.map { owners[it] ?: "unknown owner" }?.distinct()?.joinToString(", ") ?: ""
            judgeApp(p, p.packageName in access, p.packageName in listeners,
                p.packageName in admins, live[uid] ?: 0,
                uses[p.packageName] ?: emptyList(), owner, front)?.let { out.add(it) }
        }
        return out.sortedByDescending { it.level }
    }

    private fun enabledPackages(v: String?): Set<String> =
        (v ?: "").split(*charArrayOf()).mapNotNull { it.substringBefore('/').takeIf(String::isNotBlank) }.toSet()

    private fun granted(p: PackageInfo, perm: String): Boolean {
        val i = p.requestedPermissions?.indexOf(perm) ?: -1
        if (i < 0) return false
        return ((p.requestedPermissionsFlags?.getOrNull(i) ?: 0) and
            PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
    }

    // Grades one app: a finding with the reasons, or null when there is nothing to say.
    private fun judgeApp(p: PackageInfo, screen: Boolean, notifs: Boolean, admin: Boolean,
                         conns: Int, used: List<Use>, where: String = "", front: Front? = null): Finding? {
        val ai = p.applicationInfo ?: return null
        if (p.packageName == ctx.packageName) return null   // Zoe itself
        if (skippedAsOwn(p.packageName)) return null        // our other apps, unless the user watches them
        val system = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0 && ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0
        val installer: String? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(p.packageName).installingPackageName
            else pm.getInstallerPackageName(p.packageName)
        } catch (_: Exception) { null }

        val fromWatch = fromWatchApp(installer)
        val sideloaded = !system && !fromWatch && installer !in STORES

        // Permissions granted to the app.
        val cam = granted(p, Manifest.permission.CAMERA)
        val mic = granted(p, Manifest.permission.RECORD_AUDIO)
        val loc = granted(p, Manifest.permission.ACCESS_FINE_LOCATION)
        val sms = granted(p, Manifest.permission.READ_SMS)
        val calls = granted(p, Manifest.permission.READ_CALL_LOG)
        val contacts = granted(p, Manifest.permission.READ_CONTACTS)
        // Company that collects usage data, matched by package prefix.
        val sharer = KNOWN_SHARERS.firstOrNull { p.packageName.startsWith(it.first) }?.second

        // Built-in apps without powerful access are left out.
        val powerful = screen || notifs || admin
        if (system && !powerful) return null

        val screenText = "read your screen"
        val notifText = "read your notifications and messages"
        val adminText = "control the phone as an administrator"
        val micText = "use the microphone"
        val cameraText = "use the camera"

        val reasons = mutableListOf<String>()
        var level = 0   // 0 = note, 1 = data sharer, 2 = flagged

        val hidden = used.filter { it.hidden }   // read the mic or camera while you could not see it
        if (!system && hidden.isNotEmpty()) {
            level = 2; reasons += hidden.joinToString("; ") { it.line() } +
                ". Calls and voice recorders do this; make sure it was you."
        }

        if (sideloaded && (powerful || cam || mic)) {
            level = 2
            val why = listOfNotNull(if (screen) screenText else null, if (notifs) notifText else null,
                if (admin) adminText else null,
                if (cam) cameraText else null, if (mic) micText else null).joinToString(", ")
            reasons += "Installed from outside the major app stores (Play, Samsung, Amazon), and allowed to $why. " +
                "Often a legitimate app; make sure you know what it is and why it needs this."
        }

        // No home-screen icon, yet powerful access or the camera or microphone.
        val preinstalled = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0
        val noIcon = !preinstalled && !fromWatch && try { !hasIcon(p.packageName) } catch (_: Exception) { false }
        if (noIcon && (powerful || cam || mic)) {
            level = 2
            val why = listOfNotNull(if (screen) screenText else null, if (notifs) notifText else null,
                if (admin) adminText else null,
                if (cam) cameraText else null, if (mic) micText else null).joinToString(", ")
            reasons += "No icon on the home screen, yet allowed to $why. Spyware often hides this way; " +
                "helper apps for a watch or accessory can too. Make sure you know what it is."
        }

        // Known data sharers.
        if (sharer != null) {
            if (level < 2) level = 1
            reasons += "$sharer: a legitimate app, but it collects data about how you use the phone and " +
                "shares it with its company and advertisers"
        }

        // The powers themselves, when not already flagged.
        if (level < 2 && powerful)
            reasons += listOfNotNull(
                if (screen) "can read your screen (accessibility)" else null,
                if (notifs) "can read all notifications and messages" else null,
                if (admin) "is a device administrator" else null).joinToString(", ")

        // Camera and microphone access alone is only a note.
        if (level < 2 && !system && (cam || mic))
            reasons += "allowed to use the " +
                listOfNotNull(if (cam) "camera" else null, if (mic) "microphone" else null).joinToString(" and ")

        // Open connections right now; built-in apps are left out.
        if (conns > 0 && !system) {
            val detail = "$conns connection" + (if (conns > 1) "" else "") +
                if (where.isNotBlank()) "" + where else ""
            val onScreen = front != null && front.awake && front.top == p.packageName
            when {
                front == null -> reasons += "talking to the internet right now ($detail)"
                !onScreen -> reasons += "talking to the internet right now while NOT on screen ($detail)"
            }
        }

        // Camera and microphone use that was not hidden, for apps that are not built in.
        if (!system) used.filter { !it.hidden }.forEach { reasons += it.line().replaceFirstChar { c -> c.lowercase() } }

        // Bluetooth lets an app find and connect to nearby devices. Accessory and audio apps need it; others are worth naming.
        val label = try { pm.getApplicationLabel(ai).toString() } catch (_: Exception) { p.packageName }
        val bluetooth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !preinstalled &&
            (granted(p, Manifest.permission.BLUETOOTH_SCAN) || granted(p, Manifest.permission.BLUETOOTH_CONNECT))
        if (bluetooth && !bluetoothExpected(ai, label, p.packageName)) {
            val off = " To turn it off: the app's App info page > Permissions > Nearby devices."
            if (ai.category == ApplicationInfo.CATEGORY_GAME) {
                level = 2
                reasons.add(0, "A game allowed to use Bluetooth (find and connect to nearby devices). " +
                    "Games rarely need that unless you use a controller or play someone next to you.$off")
            } else {
                reasons += "This app is allowed to use Bluetooth, which lets it find and connect to nearby devices.$off"
            }
        }

        // Data uploaded in the background in the last 24 hours.
        val report = data
        val day = if (system) null else report?.day?.get(ai.uid)
        if (day != null && day.bgTx >= DataUse.BIG_UPLOAD) {
            level = 2
            reasons.add(0, "sending information while you are not watching, and a lot of it: " +
                "${DataUse.size(ctx, day.bgTx)} uploaded in the background in the last 24 hours. " +
                "A big deal unless it is a backup or sync you expect.")
        } else if (day != null && day.bgTx >= DataUse.NOTE_UPLOAD) {
            // Not big enough to flag, but still a fact worth the sentence on the card.
            reasons += "sending information while you are not watching: " +
                "${DataUse.size(ctx, day.bgTx)} uploaded in the background in the last 24 hours"
        }

        // Nothing to say at all: left off the list.
        if (reasons.isEmpty()) return null

        // The facts behind the reasons, shown on the card.
        val installedFrom = when {
            system -> "built into the phone"
            installer == null -> "no installer recorded: put on by a computer (ADB) or a developer tool"
            installer in STORES -> STORES.getValue(installer)
            fromWatch -> "Samsung's Galaxy Wearable app (watch helper)"
            installer in APK_INSTALLERS -> "an APK file opened on the phone (not an app store)"
            else -> "$installer (not a major app store)"
        }
        val details = mutableListOf(
            "App ID ${p.packageName}",
            "Installed from: $installedFrom",
        )
        val can = listOfNotNull(
            if (cam) "camera" else null, if (mic) "microphone" else null,
            if (loc) "precise location" else null, if (sms) "text messages" else null,
            if (calls) "call log" else null, if (contacts) "contacts" else null)
        details += if (can.isEmpty()) "Allowed: none of camera, microphone, location, texts, calls, contacts"
                   else "Allowed: " + can.joinToString(", ")
        if (conns > 0) details += "Open internet connections right now: $conns"
        if (conns > 0 && where.isNotBlank()) details += "Talking to: $where"
        used.forEach { details += it.line() }
        if (bluetooth)
            details += "Allowed to use Bluetooth. Android keeps no count of data sent over Bluetooth."
        // Data counts, when a report was read.
        report?.let { details += DataUse.lines(ctx, it, ai.uid) }

        return Finding(Source.PHONE, label, Category.PHONE, reasons, details, null, level)
    }

    private fun phoneSettings(): List<Finding> {
        val out = mutableListOf<Finding>()
        // Certificates added to the phone (aliases starting with "user:")
        try {
            val ks = KeyStore.getInstance("AndroidCAStore"); ks.load(null)
            val extra = java.util.Collections.list(ks.aliases()).filter { it.startsWith("user:") }
            if (extra.isNotEmpty()) out.add(Finding(Source.PHONE,
                "Added security certificates (${extra.size})", Category.PHONE, listOf(
                "Someone added security certificates to this phone. With one, a network can read traffic that should be private. Fine if your work or school installed it; otherwise check it."),
                extra.map { a ->
                    val who = (ks.getCertificate(a) as? X509Certificate)?.subjectX500Principal?.name ?: a
                    "Certificate: $who"  // subject name, or the alias when there is none
                }, null, 2))
        } catch (e: Exception) { errors.add("Could not read added certificates: $e") }

        // A VPN routes all your traffic through somebody else's server
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                out.add(Finding(Source.PHONE, "", Category.PHONE, listOf(
                    "All internet traffic goes through a VPN. Fine if it is yours; a VPN you did not set up can see everything you do online."),
                    listOf("Your phone's VPN settings show which app runs it"), null, 0))
            }
        } catch (e: Exception) { errors.add("Could not check for a VPN: $e") }
        return out
    }

    // The app on screen, and whether the screen is awake.
    private class Front(val awake: Boolean, val top: String?)

    private fun foreground(shell: (String) -> String): Front? = try {
        // One shell call: which app has focus, and whether the screen is on.
        val raw = shell("dumpsys activity activities | grep -m1 topResumedActivity; " +
            "dumpsys power | grep -m1 mWakefulness=")
        Front(raw.contains("mWakefulness=Awake"),
            Regex("").find(raw)?.groupValues?.get(1))
    } catch (e: Throwable) { errors.add("Which app is on screen was not read: ${e.message ?: e}"); null }

    // One camera or microphone use record from appops.
    private data class Use(val what: String, val state: String, val count: Int,
                           /** Date and time of the last use, from appops. */ val whenText: String,
                           /** How long the last use took, or "under 1s", when appops recorded one. */ val duration: String?) {
        val hidden: Boolean get() = !state.startsWith("top") && !state.startsWith("") &&
            !state.startsWith("pers")
        val how: String get() = when {
            state.startsWith("top") -> "while on screen"
            state.startsWith("") -> "while NOT on screen (running in the background with a notification)"
            state.startsWith("") -> "while in use"
            state.startsWith("pers") -> "by a core system part"
            else -> "while NOT on screen (in the background)"
        }
        fun line() = "Used the $what $how: last $whenText" +
            (duration?.let { ", for $it" } ?: "") +
            if (count > 1) " ($count times)" else ""
    }

    // Camera and microphone use in the last two weeks, per package, from appops.
    private fun usageLog(shell: (String) -> String): Map<String, List<Use>> = try {
        // Two weeks back.
        val since = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(System.currentTimeMillis() - 14 * 86_400_000L))
        val cmd = "for op in RECORD_AUDIO CAMERA; do dumpsys appops --op \$op | awk -v c=$since" +
            " -v o=\$op '/^ *Package /{p=\$2} /Access:/{ if (\$3 >= c) { k=o\" \"p\" \"\$2; n[k]++; " +
            "last[k]=\$3\" \"\$4\" \"\$NF } } END { for (k in last) print k, n[k], last[k] }'; done"
        val out = HashMap<String, MutableList<Use>>()
        shell(cmd).lineSequence().forEach { line ->
            // op, package, state, count, date, time, and maybe the duration
            val f = line.trim().split(Regex(""))
            if (f.size >= 6) {
                out.getOrPut(f[1].trimEnd(*charArrayOf())) { mutableListOf() }.add(
                    Use(if (f[0] == "CAMERA") "camera" else "microphone", f[2].trim(*charArrayOf()),
                        f[3].toIntOrNull() ?: 1, f[4] + " " + f[5].substringBefore('.'),
                        f.getOrNull(6)?.takeIf { it.startsWith("duration=+") }
                            ?.removePrefix("duration=+")?.replace(Regex(""), "")?.takeIf { it.isNotBlank() }
                            ?: f.getOrNull(6)?.takeIf { it.startsWith("duration=+") }?.let { "under 1s" }))
            }
        }
        out
    } catch (e: Throwable) { errors.add("Camera and microphone history not read: ${e.message ?: e}"); emptyMap() }

    // Remote addresses of each uid's established TCP connections, so their owners can be named.
    private fun liveDestinations(shell: (String) -> String): Map<Int, List<java.net.InetAddress>> {
        val raw = shell("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null | awk '\$4==\"01\" {print \$8, \$3}' | sort -u | head -150")
        val out = HashMap<Int, MutableList<java.net.InetAddress>>()
        raw.lineSequence().forEach { ln ->
            val f = ln.trim().split(Regex(""))
            if (f.size == 2) {
                val uid = f[0].toIntOrNull() ?: return@forEach
                val ip = Owners.parse(f[1]) ?: return@forEach
                if (ip.isLoopbackAddress || ip.isAnyLocalAddress) return@forEach   // same-phone chatter
                val list = out.getOrPut(uid) { mutableListOf() }
                if (ip !in list) list.add(ip)
            }
        }
        return out
    }

    // Count of established TCP connections per uid (/proc/net/tcp, loopback excluded): a snapshot of what is talking.
    private fun liveConnections(shell: (String) -> String): Map<Int, Int> = try {
        val raw = shell("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null | " +
            "awk '\$4==\"01\" && \$3 !~ /^0100007F|0000000000000000FFFF00000100007F|00000000000000000000000001000000/ {print \$8}' | sort | uniq -c")
        val out = HashMap<Int, Int>()
        raw.lineSequence().forEach { ln ->
            val f = ln.trim().split(Regex(""))
            if (f.size == 2) out[f[1].toIntOrNull() ?: return@forEach] = f[0].toIntOrNull() ?: return@forEach
        }
        out
    } catch (e: Throwable) { errors.add("Live connections not read: ${e.message ?: e}"); emptyMap() }

    companion object {
        // Match packages whether or not they are direct-boot aware.
        private const val LOCKED_TOO =
            PackageManager.MATCH_DIRECT_BOOT_AWARE or
            PackageManager.MATCH_DIRECT_BOOT_UNAWARE

        private val STORES = mapOf(
            "com.android.vending" to "Google Play",
            "com.sec.android.app.samsungapps" to "Samsung Galaxy Store",
            "com.amazon.venezia" to "Amazon Appstore",
            "" to "Huawei AppGallery",
            "" to "",
            "com.heytap.market" to "OPPO App Market",
            "" to "Motorola",
        )
        private val APK_INSTALLERS = setOf(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.samsung.android.packageinstaller",
        )
        // Samsung's Galaxy Wearable app, which installs helper apps for a paired watch.
        private const val WATCH_APP = "com.samsung.android.app.watchmanager"

        // Package prefixes of companies that collect usage data
        private val KNOWN_SHARERS = listOf(
            "com.facebook." to "Facebook / Meta",
            "com.instagram." to "Instagram / Meta",
            "com.whatsapp" to "WhatsApp / Meta",
            "" to "",
            "" to "",
            "com.snapchat." to "Snapchat",
            "com.twitter." to "X / Twitter",
            "com.android.chrome" to "Google Chrome",
            "com.google.android.youtube" to "YouTube / Google",
            "com.google.android.gm" to "Gmail / Google",
            "com.amazon." to "Amazon",
            "com.pinterest" to "Pinterest",
            "com.reddit." to "Reddit",
            "com.linkedin." to "LinkedIn",
            "com.einnovation.temu" to "Temu",
            "" to "Shein",
            "com.tencent." to "Tencent",
            "com.microsoft." to "Microsoft",
        )
    }
}
