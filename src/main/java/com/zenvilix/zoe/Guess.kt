/*
 * Turns what a Bluetooth scan reports about a nearby device into one plain sentence guessing what
 * it is. `line` is the entry point. It looks for a kind of device in this order: the Appearance
 * category, known 16-bit services, name patterns, then the classic device class. When it finds a
 * kind, it adds the first company that is not a chip maker. Otherwise it falls back to company
 * ids, company names and the address vendor, and finally to a sentence explaining why it can't
 * tell, with chip maker and signal strength. Company names come from a tab-separated asset read
 * once and cached; `company` looks them up by four uppercase hex digits, so id 76 becomes "004C".
 */
package com.zenvilix.zoe

import android.bluetooth.BluetoothClass
import android.content.Context

/** A plain-English best guess at whatever class of device is nearby. */
object Guess {

    // Bluetooth appearance category (top 10 bits) -> a name
    private val CATEGORY = mapOf(
        1 to "a phone", 2 to "a computer", 3 to "a watch", 4 to "a clock", 5 to "a display",
        6 to "a remote control", 7 to "smart glasses", 8 to "a tag", 9 to "a keyring tag",
        10 to "a media player", 11 to "a barcode scanner", 12 to "a thermometer",
        13 to "a heart rate sensor", 14 to "a blood pressure monitor",
        15 to "a keyboard, mouse or controller", 16 to "a glucose meter",
        17 to "a running or walking sensor", 18 to "a cycling sensor", 19 to "a control switch",
        20 to "a network device", 21 to "a sensor", 22 to "a light fixture", 23 to "a fan",
        24 to "heating or cooling equipment", 25 to "an air conditioner", 26 to "a humidifier",
        27 to "a heater", 28 to "a lock or door control", 29 to "a motorized device",
        30 to "a power plug or power device", 31 to "a light", 32 to "a window covering",
        33 to "a speaker", 34 to "a microphone or other audio source", 35 to "a vehicle",
        36 to "a home appliance", 37 to "earbuds, headphones or a headset",
        38 to "an aircraft", 39 to "audio or video equipment", 40 to "display equipment",
        41 to "a hearing aid", 42 to "a game device", 43 to "a sign",
        49 to "a pulse oximeter", 50 to "a weight scale", 51 to "a mobility device",
        52 to "a glucose monitor", 53 to "an insulin pump", 54 to "a medication device",
        55 to "a breathing meter", 81 to "an outdoor sports device",
        82 to "industrial measuring equipment", 83 to "an industrial tool", 84 to "a cooking device"
    )

    // 16-bit service UUID -> a name
    private val SERVICE = mapOf(
        "1812" to "a keyboard, mouse, remote or game controller",
        "180D" to "a heart rate strap or fitness watch",
        "1816" to "a bike speed or cadence sensor",
        "1818" to "a bike power meter", "1814" to "a running sensor",
        "1810" to "a blood pressure monitor", "1808" to "a glucose meter",
        "1809" to "a thermometer", "181D" to "a weight scale",
        "181B" to "a body composition scale", "1826" to "exercise equipment",
        "1822" to "a pulse oximeter",
        "1827" to "a smart light or switch waiting to be set up (Bluetooth mesh)",
        "1828" to "a smart light or switch (Bluetooth mesh)",
        "FFF6" to "a new smart home device waiting to be set up (Matter)",
        "1854" to "a hearing aid", "184E" to "earbuds, headphones or a hearing aid",
        // Generic services that say nothing about the kind of device; blank means skip.
        "180F" to "", "180A" to "", "1800" to "", "1801" to ""
    )

    // Device name patterns (case-insensitive) -> a name
    private val NAMES = listOf(
        "nintendo|joy-?con" to "a game device or controller",
        "^dreo" to "a Dreo fan, heater or air purifier",
        "galaxy watch|^watch|\\bwatch\\b|fitbit|amazfit|forerunner|fenix" to "a watch or fitness tracker",
        "buds|airpods|earbud|headphone|headset|tone free|wh-1000|wf-1000" to "earbuds or headphones",
        "\\bjabra\\b|plantronics" to "a headset or speakerphone",
        "soundbar|\\[av\\]|speaker|soundcore|\\bjbl\\b|megaboom|sonos" to "a speaker or soundbar",
        "\\[tv\\]|\\btv\\b|bravia|vizio|webos|roku|chromecast" to "a TV or streaming box",
        "printer|laserjet|officejet|envy \\d|pixma|\\bepson\\b" to "a printer",
        "govee|ihoment|bulb|\\blamp\\b|\\blight|\\bled[-_ ]|magic ?home|triones|elk-ble" to "a smart light",
        "\\bplug\\b|\\boutlet\\b|\\bswitch\\b" to "a smart plug or switch",
        "^ty$|tuya|smartlife" to "a Tuya smart-home gadget (plug, light or sensor)",
        "thermostat|\\bsensi\\b|ecobee" to "a thermostat",
        "\\block\\b|smartlock|kwikset|schlage|\\byale\\b" to "a smart lock",
        "obd|elm327|vlink|\\bcar\\b|toyota|honda|\\bford\\b|subaru|\\btesla\\b|uconnect|\\bsync\\b" to "a car or a car adapter",
        "keyboard|mouse|\\bmx\\b|controller|gamepad|xbox|dualsense" to "a keyboard, mouse or game controller",
        "grill|bbq|thermomet|\\bprobe\\b" to "a thermometer",
        "\\bscale\\b" to "a scale",
        "ecoflow|bluetti|jackery|battery|\\bbms\\b" to "a battery or power station",
        "tooth|oral-b|sonicare" to "an electric toothbrush"
    ).map { (p, k) -> Regex(p, RegexOption.IGNORE_CASE) to k }

    // Company ids that clearly mean a kind of device, used when nothing else told the kind
    private val MAKER_KIND = mapOf(
        76 to "an Apple device (phone, watch, earbuds or Mac)",
        6 to "a Windows computer or Microsoft accessory",
        2000 to "a Tuya smart-home gadget (plug, light or sensor)",
        117 to "a Samsung device (phone, watch, TV or appliance)",
        369 to "an Amazon device (Echo, Fire TV or similar)",
        224 to "a Google device (phone, speaker or streamer)",
        135 to "a Garmin watch or fitness sensor",
        158 to "Bose headphones or a speaker",
        301 to "a Sony device (often headphones or a speaker)",
        741 to "a small smart-home gadget (Espressif chip)"
    )

    // Companies that mostly make chips, so their id says little about the gadget itself.
    private val CHIP = Regex(
        "nordic semiconductor|qualcomm|broadcom|texas instruments|realtek|telink|mediatek|" +
            "dialog semiconductor|cypress|silicon lab|st ?microelectronics|\\bintel\\b|csr|beken|" +
            "actions|bluetrum|jieli",
        RegexOption.IGNORE_CASE
    )

    /**
     * Keyed by asset file name; a failed read stores an empty map, so the read is not retried.
     */
    private val cache = HashMap<String, Map<String, String>>()

    /**
     * The lock stops two callers from loading the same file at once or changing the HashMap
     * together; a missing asset is logged once and then gives empty results for as long as the
     * object lives.
     */
    private fun table(ctx: Context, file: String): Map<String, String> = synchronized(cache) {
        cache.getOrPut(file) {
            try {
                ctx.assets.open(file).bufferedReader().useLines { lines ->
                    lines.mapNotNull { l ->
                        val p = l.split('\t', limit = 2)
                        // Splits at the first tab only, so a value may itself hold tabs; lines
                        // without a tab are dropped, and with duplicate keys the later line wins
                        // in toMap.
                        if (p.size == 2) p[0] to p[1] else null
                    }.toMap()
                }
            } catch (e: Exception) { ZoeLog.log(ctx, "guess", "list $file not read: $e"); emptyMap() }
        }
    }

    /** Company name for a company identifier, from the bundled Bluetooth SIG list. */
    fun company(ctx: Context, id: Int): String? =
        table(ctx, "bt_companies.txt")[String.format("%04X", id)]

    /**
     * Only UUIDs built on the Bluetooth base UUID are shortened, so
     * "0000180d-0000-1000-8000-00805f9b34fb" gives "180D"; any other 128-bit UUID gives null and
     * is dropped by `line`.
     */
    private fun shortUuid(uuid: String): String? {
        // Lowercasing first lets uppercase input match the lowercase suffix test.
        val u = uuid.lowercase()
        if (u.length != 36 || !u.startsWith("0000") || !u.endsWith("-0000-1000-8000-00805f9b34fb")) return null
        return u.substring(4, 8).uppercase()
    }

    /** Pull the Appearance value out of a device's raw advertisement bytes. */
    fun appearance(raw: ByteArray?): Int? {
        if (raw == null) return null
        // Advertisement data is a run of structures, each a length byte followed by that many
        // bytes: one type byte and then the data.
        var i = 0
        while (i < raw.size) {
            val len = raw[i].toInt() and 0xFF
            // A zero length is treated as padding, and a structure whose last byte would lie at or
            // past the end of the array stops the walk.
            if (len == 0 || i + len >= raw.size) break
            val type = raw[i + 1].toInt() and 0xFF
            // Type 0x19 is Appearance, a little-endian 16-bit value, so the length must cover the
            // type byte plus two data bytes; bytes 03 19 C1 03 give 0x03C1 = 961.
            if (type == 0x19 && len >= 3)
                return (raw[i + 2].toInt() and 0xFF) or ((raw[i + 3].toInt() and 0xFF) shl 8)
            // Skip the length byte plus the len bytes it counts.
            i += len + 1
        }
        return null
    }

    /**
     * A null class, or a major class not listed here, gives null so `line` moves on to its
     * company-based fallbacks.
     */
    private fun classKind(c: BluetoothClass?) = when (c?.majorDeviceClass) {
        BluetoothClass.Device.Major.COMPUTER -> "a computer"
        BluetoothClass.Device.Major.PHONE -> "a phone"
        BluetoothClass.Device.Major.NETWORKING -> "a network device"
        BluetoothClass.Device.Major.AUDIO_VIDEO -> "audio or video equipment (speaker, headset, TV or car)"
        BluetoothClass.Device.Major.PERIPHERAL -> "a keyboard, mouse or controller"
        BluetoothClass.Device.Major.IMAGING -> "a printer or scanner"
        BluetoothClass.Device.Major.WEARABLE -> "a watch or other wearable"
        BluetoothClass.Device.Major.TOY -> "a toy"
        BluetoothClass.Device.Major.HEALTH -> "a health device"
        else -> null
    }

    /** A one-line plain guess for a nearby device. */
    fun line(
        ctx: Context, name: String?, address: String, classicAddress: Boolean,
        btClass: BluetoothClass?, appearance: Int?, makerIds: Collection<Int>,
        uuids: Collection<String>, rssi: Int
    ): String {
        // List order is kept, so every "first" choice below follows the order the caller supplied.
        val companyIds = makerIds.toList()
        val services = uuids.mapNotNull { shortUuid(it) }
        // Ids with no entry in the company list are dropped here, but they still count for
        // MAKER_KIND below.
        val makers = companyIds.mapNotNull { id -> company(ctx, id)?.let { id to it } }

        // What it is: appearance, then the services it offers, then its name,
        // then the hardware class the phone files it under.
        var kind = appearance?.let { CATEGORY[it shr 6] }
        // The category is the top 10 bits, so appearance 961 shifted right by 6 gives 15, "a
        // keyboard, mouse or controller"; a category not in CATEGORY leaves kind null.
        if (kind == null)
            // Blank SERVICE entries are skipped rather than ending the search, so a device
            // offering only 180F and 1812 still gets the 1812 kind.
            kind = services.firstNotNullOfOrNull { SERVICE[it]?.takeIf { s -> s.isNotBlank() } }
                ?: name?.let { n -> NAMES.firstOrNull { it.first.containsMatchIn(n) }?.second }
                ?: classKind(btClass)

        // The first company that is not a chip maker.
        val maker = makers.firstOrNull { !CHIP.containsMatchIn(it.second) }?.second

        // These kinds already name a brand, so no maker is added to them.
        val named = kind != null && (kind.contains("Tuya") || kind.contains("Dreo"))
        if (kind != null) {
            // The maker is also hidden when the kind already holds its first word, matched
            // case-insensitively with a trailing comma trimmed; "Sonos, Inc." is tested as
            // "Sonos", and since "a speaker or soundbar" does not contain it, ", maker Sonos,
            // Inc." is added.
            val shown = maker
                ?.takeUnless { named || kind.contains(it.substringBefore(' ').trimEnd(','), true) }
                ?.let { ", maker $it" } ?: ""
            // For example, "Most likely: a heart rate strap or fitness watch, maker Polar Electro
            // Oy".
            return "Most likely: $kind$shown"
        }

        // No service or name, but a company that advertises a known kind of gadget.
        companyIds.firstNotNullOfOrNull { MAKER_KIND[it] }?.let {
            // Reached only when no kind was found; every id is checked here, chip makers such as
            // 741 included, and the first in caller order that MAKER_KIND knows wins.
            return "Most likely: $it"
        }

        // At this point `maker` can only be a company that did not match CHIP.
        if (maker != null) return "Most likely: a device from $maker"

        // A public classic address carries the manufacturer's own MAC block.
        if (classicAddress && !Oui.isPrivate(address))
            // Used only for classic addresses that Oui.isPrivate rejects; if no vendor is found,
            // the code goes on to the "can't tell" sentence.
            Oui.vendor(ctx, address)?.let { return "Most likely: a device from $it" }

        // An rssi of -127 or lower is treated as no reading and adds nothing; for example, -65
        // gives " It is nearby." and -85 gives " It is farther off."
        val distance = when {
            rssi <= -127 -> ""
            rssi > -60 -> " It is close by."
            rssi > -80 -> " It is nearby."
            else -> " It is farther off."
        }
        // Every company known at this point is a chip maker.
        val chip = makers.firstOrNull()?.second?.let { " It uses a chip from $it." } ?: ""
        // The reason depends on what the device did send: a chip maker but no name, no name at
        // all, or a name that matched nothing.
        val why = when {
            chip.isNotEmpty() && name == null -> "it sends no name or type"
            name == null -> "it sends no name, maker or service zoe can read"
            else -> "its name \"$name\" and signal point to nothing known"
        }
        // Produces, for example, "Can't tell what this is: it sends no name or type. It uses a
        // chip from Telink Semiconductor. It is close by."
        return "Can't tell what this is: $why.$chip$distance"
    }
}
