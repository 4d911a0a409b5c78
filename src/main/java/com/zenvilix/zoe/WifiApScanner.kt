package com.zenvilix.zoe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

// Nearby-network scan: who is on broadcast right now.
//
// What this can see: the name, a hardware ID prefix (the maker), signal strength, and the kind of
// security of other networks in range. So this finds cameras that are open about their own Wi-Fi,
// such as one in setup mode or running its own hotspot.
class WifiApScanner(private val ctx: Context, private val errors: MutableList<String>) {

    suspend fun scan(): List<Finding> {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        if (wm == null || !wm.isWifiEnabled) {
            errors.add("Wi-Fi is OFF: nearby network scan skipped.")
            return emptyList()
        }
        val fresh = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                fresh.complete(i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
            }
        }
        // Registered before startScan() so a broadcast that arrives quickly is not missed. The
        // broadcast comes from the system, from outside this app.
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
        try {
            @Suppress("DEPRECATION")
            if (!wm.startScan()) {
                errors.add("Android throttled the Wi-Fi scan (it allows 4 per 2 minutes). Showing the last results it has.")
            } else if (withTimeoutOrNull(12_000) { fresh.await() } != true) {
                errors.add("Wi-Fi scan did not report fresh results. Showing the last results it has.")
            }
        } finally {
            // This runs even if the wait is cancelled. A failed unregister is recorded in errors
            // and never thrown.
            try { ctx.unregisterReceiver(receiver) } catch (e: Exception) { errors.add("Wi-Fi receiver unregister: $e") }
        }
        // mine may be null. equals(null) is false, so no radio then counts as our own.
        val mine = wm.connectionInfo?.bssid
        val all = wm.scanResults.map { r ->
            val name = r.SSID?.takeIf { it.isNotBlank() }
            // Frequencies are in MHz. 2437 gives "2.4 GHz" and 5180 gives "5 GHz". 5910 is in no
            // range, so it shows as "5910 MHz".
            val band = when (r.frequency) {
                in 2400..2500 -> "2.4 GHz"
                in 4900..5900 -> "5 GHz"
                in 5925..7125 -> "6 GHz"
                else -> "${r.frequency} MHz"
            }
            val cats = mutableListOf<Category>()
            val why = mutableListOf<String>()
            val sameRadio = r.BSSID.equals(mine, ignoreCase = true)
            if (sameRadio) {
                cats.add(Category.OTHER)
                why.add("the radio this phone is joined to")
            }
            // Camera-style network names.
            if (name != null) {
                Classifier.cameraHit(name)?.let { hit ->
                    cats.add(Category.CAMERA)
                    why.add("network name contains \"$hit\": looks like a camera's own Wi-Fi (setup mode or direct connect)")
                }
            }
            // Our own network always shows up here, so the ID match must not handle it.
            val maker = if (Oui.isPrivate(r.BSSID)) null else Oui.vendor(ctx, r.BSSID)
            if (!sameRadio && maker != null) {
                VendorRules.judge(maker)?.let { (verdict, note) ->
                    when (verdict) {
                        Category.CAMERA -> {
                            cats.add(Category.CAMERA)
                            why.add("radio made by $maker ($note): likely a camera making its own Wi-Fi (camera hotspot)")
                        }
                        Category.MIC -> {
                            cats.add(Category.MIC)
                            why.add("radio made by $maker ($note): a listening device in setup or direct-connect mode")
                        }
                        Category.UNKNOWN -> {
                            cats.add(Category.UNKNOWN)
                            why.add("radio made by $maker ($note): could be a camera's own Wi-Fi hotspot")
                        }
                        else -> {}
                    }
                }
            }
            if (name == null) {
                cats.add(Category.OTHER)
                why.add("hidden network name. Normal for mesh systems' private links; could also be a camera's or a second router's network")
            }
            // The catch-all line is the fallback only.
            if (cats.isEmpty()) {
                cats.add(Category.OTHER)
                why.add("an ordinary Wi-Fi network")
            }
            // The worst category among the reasons wins.
            val category = when {
                Category.CAMERA in cats -> Category.CAMERA
                Category.MIC in cats -> Category.MIC
                Category.UNKNOWN in cats -> Category.UNKNOWN
                else -> Category.OTHER
            }
            // markTwins reads the "Radio ID … (made by X)" and "Security …" lines back through
            // makerOf and securityOf. These formats must stay in step.
            Finding(
                Source.WIFI_AIR, name ?: "(hidden network)", category, why,
                listOf(
                    "Radio ID ${r.BSSID}" +
                        if (maker != null) " (made by $maker)"
                        else if (Oui.isPrivate(r.BSSID)) " (privacy ID, maker hidden)" else "",
                    "Signal ${r.level} dBm, $band",
                    "Security ${r.capabilities}"
                ), r.level
            )
        }
        return markTwins(all)
    }

    private fun securityOf(f: Finding): String {
        // WEP is tested first. "[WPA2-PSK-CCMP][ESS]" gives SECURED, "[ESS]" gives OPEN, and a
        // missing line also gives OPEN.
        val s = f.details.firstOrNull { it.startsWith("Security ") }.orEmpty()
        return when {
            s.contains("WEP") -> "WEP"
            s.contains("WPA") || s.contains("SAE") || s.contains("RSN") || s.contains("EAP") -> "SECURED"
            else -> "OPEN"
        }
    }

    /**
     * Gives "X" from "(made by X)". A maker containing ")" is cut short, and privacy or unknown
     * IDs give null.
     */
    private fun makerOf(f: Finding) =
        Regex("""\(made by ([^)]+)\)""").find(f.details.firstOrNull { it.startsWith("Radio ID ") }.orEmpty())?.groupValues?.get(1)

    // Names heard from several radios are checked for disagreement on security or maker,
    // the signs of a fake copy of a network.
    private fun markTwins(all: List<Finding>): List<Finding> {
        // Hidden networks all share one placeholder title, so they are left out. Names heard from
        // a single radio never reach the checks.
        val byName = all.filter { it.title != "(hidden network)" }.groupBy { it.title }.filterValues { it.size > 1 }
        if (byName.isEmpty()) return all
        val changed = HashMap<Finding, Finding>()
        byName.forEach { (name, radios) ->
            val sec = radios.map(::securityOf).toSet()
            val makers = radios.mapNotNull(::makerOf).toSet()
            // Only one warning per name. The open/secured mix outranks the maker mismatch.
            val warn: Pair<String, Boolean>? = when {
                // Password and no password under one name: the classic fake open hotspot.
                "OPEN" in sec && sec.size > 1 -> "The name \"$name\" appears both with a password and with no password (open). " +
                    "Most guest networks use a separate name (like \"$name-Guest\"). Unless you know you set up an open " +
                    "guest network with this exact name, be careful — a fake hotspot often copies a real name without a password." to true
                // Several makers under one name: extender, mesh or a copy, so it is only worded as a possibility.
                makers.size > 1 -> "The name \"$name\" is heard from radios made by different companies (${makers.joinToString(", ")}). " +
                    "Extenders and mesh systems do this; so can a fake copy of the network." to false
                else -> null
            }
            // A spoof risk raises ordinary networks to UNKNOWN; the warning replaces the catch-all line.
            warn?.let { (warning, spoofRisk) ->
                radios.forEach { f ->
                    val cat = if (spoofRisk && f.category == Category.OTHER) Category.UNKNOWN else f.category
                    // The category is only raised from OTHER, never lowered. The catch-all reason
                    // is dropped and the warning is appended.
                    changed[f] = f.copy(
                        category = cat,
                        reasons = f.reasons.filter { it != "an ordinary Wi-Fi network" } + warning
                    )
                }
            }
        }
        // The scan order is kept. Findings that were not flagged pass through unchanged.
        return all.map { changed[it] ?: it }
    }
}
