/*
 * Runs the Bluetooth sweep as a visible stage: it marks the stage running, scans through safe with
 * the shared error list, then marks it done with the device count.
 */
package com.zenvilix.zoe

/** Sweep for nearby Bluetooth devices. */
internal suspend fun MainActivity.runBtSweep(errors: MutableList<String>): List<Finding> {
    setStage("bt", MainActivity.StageState.RUN, "listening for nearby devices (12 s)...")
    val bt = safe(this, errors, "Bluetooth sweep") { btSweepScan(errors) }
    setStage("bt", MainActivity.StageState.DONE, "${bt.size} devices heard")
    return bt
}
