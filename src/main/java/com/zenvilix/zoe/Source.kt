/*
 * Tags each finding with where it was seen, plus a display label.
 */
package com.zenvilix.zoe

enum class Source(val label: String) {
    BLUETOOTH("Bluetooth"),
    WIFI_AIR("Wi-Fi in the air"),
    NETWORK("On this network"),
    PHONE("On this phone"),
}
