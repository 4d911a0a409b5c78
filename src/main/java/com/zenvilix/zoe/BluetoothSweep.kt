/*
 * Runs a full Bluetooth sweep, then a tracker-only pass on a second BtScanner, and appends
 * trackers whose titles the sweep lacked. A failing tracker pass is logged and counted as empty; a
 * failing sweep adds a message to errors and yields null.
 */
package com.zenvilix.zoe

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * The Bluetooth part of a background scan: a full sweep, then a tracker pass whose
 * findings the sweep missed are appended.
 *
 * Returns null when background Bluetooth is off or the sweep fails; a failure is
 * added to [errors].
 */
suspend fun bluetoothSweep(ctx: Context, errors: MutableList<String>): List<Finding>? {
    // With background Bluetooth off, no scan runs and errors is left untouched.
    if (!ScanWorker.backgroundBluetooth(ctx)) return null
    return try {
        val sweep = BtScanner(ctx, errors).scan()
        // Tracker titles the sweep already has; the tracker pass only adds the rest.
        val have = sweep.filter { it.category == Category.TRACKER }.map { it.title }.toSet()
        val extra = try {
            // Duplicates are judged by title alone, against the sweep's tracker findings only.
            BtScanner(ctx, errors).scanTrackers().filter { it.title !in have }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ZoeLog.log(ctx, "auto", "tracker pass failed: $e")
            emptyList()
        }
        if (extra.isNotEmpty())
            ZoeLog.log(ctx, "auto", "tracker pass found ${extra.size} the sweep missed: " +
                extra.joinToString { it.title })
        sweep + extra
    } catch (e: Exception) {
        // Cancelling the background job is passed on, not noted as a failure.
        if (e is CancellationException) throw e
        errors.add("Bluetooth sweep: $e")
        null
    }
}
