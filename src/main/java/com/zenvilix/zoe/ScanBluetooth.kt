/*
 * A Bluetooth scan where any exception becomes an error entry and an empty result.
 */
package com.zenvilix.zoe

private suspend fun scanBluetooth(activity: MainActivity, errs: MutableList<String>): List<Finding> = try {
    BtScanner(activity, errs).scan(6000)
} catch (e: Exception) {
    errs.add("Bluetooth: $e")
    emptyList()
}
