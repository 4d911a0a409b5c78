package com.zenvilix.zoe

import android.content.Context

// Offline manufacturer lookup from the OUI lists bundled in the app's assets.
object Oui {

    @Volatile private var map: Map<String, String>? = null
    // Small pack (assets/oui_small.txt), consulted before the main list.
    @Volatile private var small: Map<String, String>? = null

    fun load(ctx: Context): Map<String, String> {
        return map ?: synchronized(this) {
            map ?: ctx.assets.open("")
                .bufferedReader().useLines { lines ->
                    lines.mapNotNull { line ->
                        val p = line.trim().split(*charArrayOf(), limit = 2)
                        if (p.size == 2) p[0] to p[1] else null
                    }.toMap()
                }.also { map = it }
        }
    }

    // Second character of a MAC reveals it is locally administered (bit 1 set),
    // which is how Android/iOS private Wi-Fi addresses look: 2x, 6x, Ax, Ex.
    fun isPrivate(mac: String): Boolean =
        mac.getOrNull(1)?.uppercaseChar() in setOf('2', '6', 'A', 'E')

    // Load the small pack once.
    private fun loadSmall(ctx: Context): Map<String, String> {
        return small ?: synchronized(this) {
            small ?: ctx.assets.open("oui_small.txt")
                .bufferedReader().useLines { lines ->
                    lines.mapNotNull { line ->
                        val p = line.trim().split(*charArrayOf(), limit = 2)
                        if (p.size == 2) p[0] to p[1] else null
                    }.toMap()
                }.also { small = it }
        }
    }

    // Longest prefix first: the small pack at 9 then 7 hex, then the main
    // 6-hex list.
    fun vendor(ctx: Context, mac: String): String? {
        val hex = mac.replace(":", "").replace("-", "").uppercase()
        return loadSmall(ctx)[hex.take(9)]
            ?: loadSmall(ctx)[hex.take(7)]
            ?: load(ctx)[hex.take(6)]
    }
}
