/*
 * A Wi-Fi scan where any exception becomes an error entry and an empty result.
 */
package com.zenvilix.zoe

private suspend fun scanWifi(activity: MainActivity, errs: MutableList<String>): List<Finding> = try {
    WifiApScanner(activity, errs).scan()
} catch (e: Exception) {
    errs.add("Wi-Fi: $e")
    emptyList()
}
