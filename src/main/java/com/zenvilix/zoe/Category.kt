/*
 * Fixed device categories, each pairing an upper-case display label with a color packed as ARGB,
 * where the 0xFF alpha byte keeps it opaque.
 */
package com.zenvilix.zoe

enum class Category(val label: String, val color: Int) {
    CAMERA("CAMERAS", 0xFFC62828.toInt()),
    MIC("MICROPHONES / AUDIO", 0xFFE65100.toInt()),
    TRACKER("LOCATION TRACKERS", 0xFFAD1457.toInt()),
    ROUTER("ROUTERS / POSSIBLE HIDDEN NETWORKS", 0xFF6A1B9A.toInt()),
    UNKNOWN("UNKNOWN", 0xFF455A64.toInt()),
    OTHER("OTHER (not a recorder)", 0xFF263238.toInt()),
    PHONE("THIS PHONE", 0xFF37474F.toInt())
}
