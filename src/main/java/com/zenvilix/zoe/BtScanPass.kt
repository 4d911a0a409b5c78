/*
 * Runs a general Bluetooth sweep and then a tracker listen, reporting each stage's progress and
 * counts through setStage. Failures from either pass go into the shared errors list through
 * safe. The result is the sweep's findings plus trackers that only the second pass reported.
 */
package com.zenvilix.zoe

suspend fun MainActivity.btScanPass(errors: MutableList<String>): List<Finding> {
    setStage("bt", MainActivity.StageState.RUN,
        "listening for nearby devices (12 s)...")
    val bt = safe(this, errors, "Bluetooth sweep") {
        BtScanner(this, errors).scan()
    }
    setStage("bt", MainActivity.StageState.DONE,
        "${bt.size} devices heard")

    // Dedicated tracker listen; only trackers whose titles the sweep
    // did not already report are added and counted as extra.
    setStage("trk", MainActivity.StageState.RUN,
        "listening for Tile, AirTag, SmartTag and others (10 s)...")
    val already = bt.filter { it.category == Category.TRACKER }.map { it.title }.toSet()
    val extra = safe(this, errors, "Tracker listen") {
        BtScanner(this, errors).scanTrackers()
    }.filter { it.title !in already }
    // Union of title sets: sweep trackers {A, B} plus extra [C, C] gives 3.
    val heard = (already + extra.map { it.title }).size
    setStage("trk", MainActivity.StageState.DONE,
        if (heard == 0) "none heard"
        else "$heard heard" + if (extra.isNotEmpty()) " (${extra.size} only on this pass)" else "")
    if (extra.isNotEmpty()) {
        ZoeLog.log(this, "scan", "tracker pass found ${extra.size} the sweep missed: " +
            extra.joinToString { it.title })
    }

    return bt + extra
}
