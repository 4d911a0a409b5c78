/*
 * Sorts device text into camera, microphone or non-recorder kinds by case-insensitive regex lists;
 * each hit function scans its list in order and returns the first match's text, or null.
 */
package com.zenvilix.zoe

object Classifier {
    /**
     * Entries are regex source, not plain words: \b marks word edges, ' ?' allows an optional
     * space, and the lookbehind keeps ring from matching inside words like string.
     */
    private val cameraPatterns = listOf(
        "", "camera", "\\bipc", "webcam",
        "", "wyze", "(?<![a-z])ring", "blink", "arlo",
        "", "reolink", "hikvision",
        "", "amcrest", "tapo", "",
        "", "", "imou", "foscam", "lorex", "swann",
        "annke", "vstarcam", "doorbell",
        "", "", "onvif", "xmeye", "",
        "simplisafe", "canary", "wansview", "echo show",
        "nest hub max", "\\bgopro\\b", "dashcam", "baby ?monitor"
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * \bmic matches any word starting with mic, such as microphone; with echo show in the camera
     * list, one name can hit both lists.
     */
    private val micPatterns = listOf(
        "\\becho\\b", "alexa", "amazon",
        "google ?home", "nest ?mini", "nest ?audio",
        "", "homepod", "sonos", "speaker",
        "headset", "\\bbuds\\b", "airpods", "earbuds",
        "headphone", "", "\\bjabra\\b", "plantronics",
        "\\bbose\\b", "\\bbeats\\b", "\\bmic", "hearing",
        "soundbar", "hands-?free"
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    // Devices that are not recorders: lights, media boxes, printers, routers, servers,
    // storage and game consoles.
    private val otherPatterns = listOf(
        "\\bhue\\b", "hue bridge", "roku", "directv",
        "printer", "canon", "epson", "brother",
        "", "chromecast", "access point", "zenwifi",
        "\\borbi\\b", "", "netgear", "router",
        "raspberry", "apache", "debian", "ubuntu", "synology",
        "\\bnas\\b", "playstation", "", "nintendo")
        .map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * Returns the matched text in the input's own casing, not the pattern.
     */
    fun otherHit(text: String): String? = otherPatterns
        .firstNotNullOfOrNull { it.find(text)?.value }

    fun cameraHit(text: String): String? = cameraPatterns
        .firstNotNullOfOrNull { it.find(text)?.value }

    fun micHit(text: String): String? = micPatterns
        .firstNotNullOfOrNull { it.find(text)?.value }
}
