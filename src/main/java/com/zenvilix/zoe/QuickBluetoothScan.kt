/*
 * Runs a short Bluetooth scan; any exception goes into errs and yields no findings.
 */
package com.zenvilix.zoe

suspend fun MainActivity.quickBluetoothScan(errs: MutableList<String>): List<Finding> = try {
    BtScanner(this, errs).scan(6_000)
} catch (e: Exception) {
    errs.add("Bluetooth: $e"); emptyList()
}
