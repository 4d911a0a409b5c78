package com.zenvilix.zoe

import android.content.Context
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Best-effort "whose website is this" from on-device reverse DNS. Reverse DNS is
// often the hosting provider (Amazon, Cloudflare) rather than the site itself, so
// this labels a *provider*, and we always say so. Unknown is a first-class answer.
object Owners {

    // Ordered, well-known infrastructure. Specific entries first; advertising and
    // analytics get their own label so they are recognized rather than dismissed.
    private val NAMES = listOf(
        "1e100.net" to "Google",
        "googleusercontent.com" to "Google",
        "googlevideo.com" to "Google (YouTube)",
        "google.com" to "Google",
        "gstatic.com" to "Google",
        "doubleclick" to "Google ads",
        "admob" to "Google ads",
        "amazonaws.com" to "shared hosting (Amazon cloud, whose service is not visible)",
        "cloudfront.net" to "shared hosting (Amazon CloudFront, whose service is not visible)",
        "amazon.com" to "Amazon",
        "akamai" to "shared hosting (Akamai, whose service is not visible)",
        "fastly" to "shared hosting (Fastly, whose service is not visible)",
        "cloudflare" to "shared hosting (Cloudflare, whose service is not visible)",
        "facebook.com" to "Meta",
        "" to "Meta",
        "instagram.com" to "Meta",
        "microsoft.com" to "Microsoft",
        "azure" to "shared hosting (Microsoft Azure, whose service is not visible)",
        "apple.com" to "Apple",
        "aaplimg.com" to "Apple",
        "comcast.net" to "Comcast / Xfinity",
        "xfinity.com" to "Comcast / Xfinity",
        "samsung" to "Samsung",
        // Advertising SDKs — known tracker libraries, labeled as such.
        "" to "known ad tracker (Unity game ads)",
        "unityads" to "known ad tracker (Unity game ads)",
        "applovin" to "known ad tracker (AppLovin)",
        "mopub" to "known ad tracker (MoPub)",
        "adcolony" to "known ad tracker (AdColony)",
        "vungle" to "known ad tracker (Vungle)",
        "ironsrc" to "known ad tracker (ironSource)",
        "supersonicads" to "known ad tracker (ironSource)",
        "chartboost" to "known ad tracker (Chartboost)",
        "inmobi" to "known ad tracker (InMobi)",
        "" to "known ad tracker (Tapjoy)",
        "fyber" to "known ad tracker (Fyber)",
        "smaato" to "known ad tracker (Smaato)",
        "criteo" to "known ad tracker (Criteo)",
        "taboola" to "known ad tracker (Taboola)",
        "outbrain" to "known ad tracker (Outbrain)",
        "" to "known ad tracker (Xandr)",
        "pubmatic" to "known ad tracker (PubMatic)",
        "rubiconproject" to "known ad tracker (Magnite)",
        "openx" to "known ad tracker (OpenX)",
        "pangle" to "known ad tracker (TikTok Pangle)",
        "byteoversea" to "known ad tracker (TikTok)",
        // Analytics / attribution / crash reporting.
        "appsflyer" to "known analytics tracker (AppsFlyer)",
        "adjust.com" to "known analytics tracker (Adjust)",
        "branch.io" to "known analytics tracker (Branch)",
        "amplitude" to "known analytics tracker (Amplitude)",
        "mixpanel" to "known analytics tracker (Mixpanel)",
        "flurry" to "known analytics tracker (Flurry)",
        "app-measurement" to "known analytics tracker (Google Firebase)",
        "crashlytics" to "known analytics tracker (Google Crashlytics)",
        "scorecardresearch" to "known analytics tracker (Comscore)",
        "quantserve" to "known analytics tracker (Quantcast)"
    )

    // Process-lifetime cache of owner labels by address, so repeated
    // destinations are not looked up again.
    private val cache = ConcurrentHashMap<String, String>()

    // Turn a host name into a human label: a known owner if one matches,
    // otherwise the host's last two parts.
    fun label(host: String?): String {
        if (host.isNullOrBlank()) return "unknown owner"
        val h = host.lowercase()
        NAMES.firstOrNull { h.contains(it.first) }?.let { return it.second }
        // Fallback: the last two parts, joined with dots.
        val parts = h.split(*charArrayOf())
        return parts.takeLast(2).joinToString(".")
    }

    // Convert a hex address (optionally followed by ":port"), stored as
    // little-endian 32-bit words, to an address.
    fun parse(hexWithPort: String): InetAddress? {
        return try {
            val hex = hexWithPort.substringBefore(':')
            if (hex.length != 8 && hex.length != 32) return null
            val bytes = ByteArray(hex.length / 2)
            for (word in 0 until hex.length / 8) {
                for (i in 0 until 4) {
                    val at = word * 8 + (3 - i) * 2
                    bytes[word * 4 + i] = hex.substring(at, at + 2).toInt(16).toByte()
                }
            }
            InetAddress.getByAddress(bytes)
        } catch (e: Exception) {
            null
        }
    }

    // Reverse-look up owner labels for addresses. Blocking; at most 40 lookups,
    // 4 seconds in total.
    fun lookup(ctx: Context, addrs: Collection<InetAddress>): Map<InetAddress, String> {
        val out = HashMap<InetAddress, String>()
        val toAsk = mutableListOf<InetAddress>()
        for (a in addrs) {
            if (a.isLoopbackAddress || a.isAnyLocalAddress) continue
            if (a.isSiteLocalAddress || a.isLinkLocalAddress) {
                out[a] = "your own network"
                continue
            }
            val cached = cache[a.hostAddress]
            if (cached != null) out[a] = cached else toAsk.add(a)
        }
        if (toAsk.isEmpty()) return out
        val pool = Executors.newFixedThreadPool(6)
        try {
            // Each lookup is wrapped so one bad address cannot fail the others.
            val tasks = toAsk.take(40).map { a -> Callable<Pair<InetAddress, String?>> {
                var host: String? = null
                try {
                    val h = a.canonicalHostName
                    if (h != a.hostAddress) host = h
                } catch (e: Throwable) { }
                a to host
            } }
            val done = pool.invokeAll(tasks, 4, TimeUnit.SECONDS)
            for (f in done) {
                if (f.isCancelled) continue
                try {
                    val (a, host) = f.get()
                    try {
                        val name = label(host)
                        cache[a.hostAddress] = name
                        out[a] = name
                    } catch (e: Throwable) { }
                } catch (e: Throwable) { }
            }
            ZoeLog.log(
                ctx,
                "owners",
                "looked up ${toAsk.take(40).size} addresses, answered ${done.count { !it.isCancelled }}"
            )
        } catch (t: Throwable) {
            // Log the failure rather than dropping it.
            ZoeLog.log(ctx, "owners", "lookup failed, showing unknown: $t")
        } finally {
            pool.shutdownNow()
        }
        return out
    }
}
