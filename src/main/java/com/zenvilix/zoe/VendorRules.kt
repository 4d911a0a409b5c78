/*
 * Sorts a device vendor name into a Category, with a plain-language reason, by testing it against
 * a fixed, ordered list of case-insensitive regex rules. The list is built once, when the object
 * is first used. After that, judge only reads it, returning the category and reason of the first
 * rule whose pattern occurs anywhere in the name, or null when none does. Rule order therefore
 * decides overlaps: camera brands come first, then microphone speakers, then generic chip makers,
 * then harmless gear.
 */
package com.zenvilix.zoe

/**
 * Because judge stops at the first hit, moving a rule changes results. For example, "Shenzhen
 * Reolink" matches the reolink camera rule before the shenzhen catch-all, so it returns CAMERA
 * rather than UNKNOWN. Likewise "Google Nest Labs" hits "nest labs" before "google", so it is
 * CAMERA, not MIC. An empty vendor string returns null, since every pattern needs at least one
 * character.
 */
object VendorRules {

    /**
     * One compiled rule: the pattern to search for, the category it assigns, and the reason text
     * that judge hands back unchanged.
     */
    private data class Rule(val match: Regex, val cat: Category, val why: String)

    /**
     * Compiles the pattern once, with IGNORE_CASE, so "HIKVISION" and "hikvision" match alike.
     * Patterns are real regex, not plain text: "|" separates alternatives, "^" pins a match to the
     * start of the name, and "\\b" needs a word boundary. So "^ring\\b" matches "Ring LLC" but not
     * "Spring Co", and "^hp " needs "HP" followed by a space. Without an anchor, a pattern also
     * matches inside longer words.
     */
    private fun r(pattern: String, cat: Category, why: String) =
        Rule(Regex(pattern, RegexOption.IGNORE_CASE), cat, why)

    // the brand rules, grouped by category. In plain words.
    private val rules = listOf(
        // cameras
        r("^ring\\b",                                     Category.CAMERA, "Ring (makes cameras and doorbells)"),
        r("arlo",                                         Category.CAMERA, "Arlo (makes cameras)"),
        r("wyze",                                         Category.CAMERA, "Wyze (mostly cameras)"),
        r("immedia",                                      Category.CAMERA, "Immedia Semiconductor = Blink cameras"),
        r("hikvision",                                    Category.CAMERA, "Hikvision (security cameras)"),
        r("dahua",                                        Category.CAMERA, "Dahua (security cameras)"),
        r("reolink",                                      Category.CAMERA, "Reolink (security cameras)"),
        r("amcrest",                                      Category.CAMERA, "Amcrest (security cameras)"),
        r("lorex",                                        Category.CAMERA, "Lorex (security cameras)"),
        r("swann",                                        Category.CAMERA, "Swann (security cameras)"),
        r("axis comm",                                    Category.CAMERA, "Axis (security cameras)"),
        r("hanwha|samsung techwin",                       Category.CAMERA, "Hanwha (security cameras)"),
        r("uniview|zhejiang uniview",                     Category.CAMERA, "Uniview (security cameras)"),
        r("ezviz",                                        Category.CAMERA, "EZVIZ (cameras)"),
        r("simplisafe",                                   Category.CAMERA, "SimpliSafe (cameras and alarm)"),
        r("canary connect",                               Category.CAMERA, "Canary (cameras)"),
        r("nest labs",                                    Category.CAMERA, "Nest (cameras, doorbells, speakers, thermostats)"),
        r("anker",                                        Category.CAMERA, "Anker (eufy cameras, also chargers)"),

        // smart speakers with a microphone
        r("amazon",                   Category.MIC, "Amazon (Echo speakers have mics; also Fire TV, Kindle)"),
        r("google",                   Category.MIC, "Google (Nest speakers have mics; also Chromecast, phones)"),
        r("sonos",                    Category.MIC, "Sonos (many models have mics)"),

        // could be a camera with cheap chips
        r("espressif",                Category.UNKNOWN, "Espressif chip: cheap smart devices, including some cameras"),
        r("tuya",                     Category.UNKNOWN, "Tuya smart device: plugs and bulbs, also many cheap cameras"),
        r("beken|bouffalo|realtek|mediatek|hui zhou gaoshengda|shenzhen",
                                      Category.UNKNOWN, "generic chip / factory maker: could be anything, including a camera"),

        // desk phones and lighting
        r("grandstream|yealink|polycom|snom|fanvil|htek|mitel|avaya",
                                      Category.OTHER, "desk phone: has a microphone, low concern"),
        r("signify|philips light",     Category.OTHER, "Philips Hue lighting (not a recorder)"),

        // printers, TVs, network gear, PCs. not recorders
        r("canon|seiko epson|brother ind|hewlett|^hp ",
                                      Category.OTHER, "printer maker (not a recorder)"),
        r("roku",                     Category.OTHER, "Roku TV / streamer"),
        r("directv|wnc corp|arris|technicolor",
                                      Category.OTHER, "TV box / cable equipment"),
        r("asustek|netgear|tp-link|linksys|ubiquiti|eero|cisco|belkin",
                                      Category.OTHER, "network equipment maker"),
        r("raspberry",                Category.OTHER, "Raspberry Pi (small computer)"),
        r("apple",                    Category.OTHER, "Apple (phone, Mac, iPad, Apple TV)"),
        r("intel|dell|lenovo|micro-star|giga-byte|asrock|liteon|azurewave",
                                      Category.OTHER, "PC / laptop parts maker"),
    )

    // first matching rule wins; null if none of our brands recognize the name
    fun judge(vendor: String): Pair<Category, String>? =
        rules.firstOrNull { it.match.containsMatchIn(vendor) }?.let { it.cat to it.why }
}
