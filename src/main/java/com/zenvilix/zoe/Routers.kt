package com.zenvilix.zoe

/**
 * Folds the tiles that belong to one router into a single router tile. Tiles
 * belong to the same router if they share its radio family (octets two to
 * five of the radio or hardware ID).
 */
object Routers {

    /**
     * A detail line matches only when it starts with "Radio ID " or "Hardware ID " and is followed
     * by six colon-separated hex pairs, which become group 1.
     */
    private val ID =
        Regex("^(?:Radio ID|Hardware ID) ([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5})")

    /**
     * The first matching detail wins, and it is lowercased so that case differences never split
     * one router into two families.
     */
    private fun mac(f: Finding) =
        f.details.firstNotNullOfOrNull { ID.find(it)?.groupValues?.get(1)?.lowercase() }

    /** Octets two to five of the ID; the first and the last are left out. */
    private fun family(f: Finding) =
        mac(f)?.split(":")?.subList(1, 5)?.joinToString(":")

    /**
     * Titles starting with "DIRECT-" never count as router radios, even when they are in the OTHER
     * or ROUTER category.
     */
    private fun isRadio(f: Finding) =
        f.source == Source.WIFI_AIR &&
            (f.category == Category.OTHER || f.category == Category.ROUTER) &&
            !f.title.startsWith("DIRECT-")

    private fun isLanRouter(f: Finding) =
        f.source == Source.NETWORK && f.category == Category.ROUTER

    private fun maker(f: Finding): String? {
        for (d in f.details) {
            when {
                // A radio ID gives its maker only through a trailing "(made by X)". The first
                // detail that yields a maker wins.
                d.startsWith("Radio ID ") ->
                    Regex("\\(made by (.+)\\)$").find(d)?.groupValues?.get(1)?.let { return it }
                // Hardware IDs marked "(privacy ID)" are skipped, so they never name a maker.
                d.startsWith("Hardware ID ") && !d.endsWith("(privacy ID)") ->
                    Regex(" \\((.+)\\)$").find(d)?.groupValues?.get(1)?.let { return it }
            }
        }
        return null
    }

    /** The page-ready view: one tile per router, everything else untouched. */
    fun view(all: List<Finding>): List<Finding> {
        // Only radios and LAN routers define families. A finding with no readable ID adds none.
        val fams = all.filter { isRadio(it) || isLanRouter(it) }
            .mapNotNull(::family).toSet()
        if (fams.isEmpty()) return all

        // A NETWORK finding in the OTHER category joins a router's tile when it shares the family.
        // "This phone" always stays separate.
        val (claimed, rest) = all.partition { f ->
            family(f) in fams &&
                (isRadio(f) || isLanRouter(f) ||
                    (f.source == Source.NETWORK && f.category == Category.OTHER &&
                        f.title != "This phone"))
        }
        // One box per router family.
        val boxes = claimed.groupBy { family(it)!! }.map { (fam, group) -> box(fam, group) }
        // Unclaimed findings keep their order, and all router tiles come after them.
        return rest + boxes
    }

    /** Builds the single router tile for one family. */
    private fun box(fam: String, group: List<Finding>): Finding {
        val homeNets = group.filter { it.source == Source.WIFI_AIR }
        val lan = group.filter { it.source == Source.NETWORK }

        // Names for the title; hidden networks are only counted.
        val names = homeNets.map { it.title }
            .filter { it != "(hidden network)" }.distinct().sorted()
        val hidden = homeNets.count { it.title == "(hidden network)" }
        val mk = group.firstNotNullOfOrNull(::maker)

        // Visible network names are preferred, then the first LAN entry's title.
        val title = when {
            names.isNotEmpty() -> names.joinToString(", ")
            lan.isNotEmpty() -> lan.first().title
            else -> "Router with a hidden network name"
        }

        val head = StringBuilder("one ").append(mk?.plus(" ") ?: "").append("router")
        when {
            names.isEmpty() && hidden > 0 -> head.append(", network name hidden")
            names.isEmpty() -> head.append(", on your network")
            else -> head.append(" with ").append(names.size).append(" network name")
                .append(if (names.size > 1) "s" else "")
                .append(if (hidden > 0) " and hidden ones" else "")
        }
        // The summary line always comes first. Repeated reasons and "an ordinary Wi-Fi network"
        // are dropped.
        val reasons = listOf(head.toString()) +
            group.flatMap { it.reasons }.distinct().filter { it != "an ordinary Wi-Fi network" }

        // The router's ID at the top, then every network name with its radios,
        // then what the local network shows of it.
        val details = mutableListOf("Router ID $fam")
        // Network names are sorted, so the detail order stays the same between runs.
        for ((name, radios) in homeNets.groupBy { it.title }.toSortedMap()) {
            details.add(
                "Network name on it: " + name + " (" + radios.joinToString("; ") { f ->
                    val band = f.details.firstOrNull { it.startsWith("Signal ") }
                        ?.substringAfter(", ") ?: ""
                    // A network counts as open only if its Security detail names none of these
                    // schemes. With no Security detail it is not marked open.
                    val open = f.details.firstOrNull { it.startsWith("Security ") }
                        ?.let { sec -> listOf("WPA", "WEP", "RSN", "SAE", "EAP").none { it in sec } }
                        ?: false
                    "$band ${f.rssi ?: "?"} dBm" + (if (open) ", NO PASSWORD" else "") +
                        ", radio " + mac(f)
                } + ")"
            )
        }
        lan.forEach { f ->
            details.add("On your network as " + f.title + ": " + f.details.joinToString(", "))
        }

        // The group is never empty because it comes from groupBy, so maxOf cannot throw. The rssi
        // is the strongest signal among the findings that have one.
        return Finding(
            source = if (homeNets.isNotEmpty()) Source.WIFI_AIR else Source.NETWORK,
            title = title,
            category = Category.ROUTER,
            reasons = reasons,
            details = details,
            rssi = group.mapNotNull { it.rssi }.maxOrNull(),
            level = group.maxOf { it.level },
        )
    }
}
