package com.zenvilix.zoe

import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// The whole scan: the four detector groups run side by side, their results are
// combined, a report file is written, and the home screen shows a summary. A Pro
// scan that found something is then offered a keep-watching on its results.
internal suspend fun MainActivity.runScan() {
    // Wall-clock start; the duration shown and logged covers only the four detector groups.
    val started = System.currentTimeMillis()
    val errors = Collections.synchronizedList(mutableListOf<String>())
    val all = coroutineScope {
        val bt = async { btScanPass(errors) }
        val air = async { runWifiScan(this@runScan, errors, ::safe) }
        val lan = async { runLanSweep(errors) }
        val phone = async(Dispatchers.IO) { runPhoneCheck(errors) }
        // Results always come in group order, whatever order the groups finish in.
        bt.await() + air.await() + lan.await() + phone.await()
    }
    // Whole seconds, rounded down: 2999 ms gives 0s.
    val secs = (System.currentTimeMillis() - started) / 1000

    // Write the report file off the main thread; null when it could not be saved.
    val report = withContext(Dispatchers.IO) { reportFile(all, errors, secs) }
    ZoeLog.log(this@runScan, "scan", "scan finished: ${all.size} items in ${secs}s, report=${report?.name}")
    results = all
    // A copy, so errors added later by saveAndFindNew stay out of notes.
    notes = errors.toList()
    scanSecs = secs
    lastReport = report
    scanning = false
    // Findings not seen in earlier scans.
    val fresh = withContext(Dispatchers.IO) { saveAndFindNew(all, errors) }

    val vis = shown(all)
    val counts = Category.entries.associateWith { c -> vis.count { it.category == c } }
    val hidden = Routers.view(all).size - vis.size
    // Added only when some items were left out of the count.
    val hiddenNote = if (hidden > 0) " ($hidden ignored)" else ""
    val newNote = if (fresh.isNotEmpty())
        "\nNEW since earlier scans: " + fresh.joinToString { f ->
            if (!pro && f.category == Category.TRACKER) "a tracker" else ZoeNames.display(this@runScan, f)
        }
    else ""
    statusMsg =
        "Scan done in ${secs}s: ${vis.size} things found$hiddenNote. " +
        "${counts[Category.CAMERA]} cameras, ${counts[Category.MIC]} audio. Tap a tile." + newNote
    if (report == null) statusMsg += "\nCould not save the report file."
    // Fold the stage rows away a few seconds after the scan ends.
    stagesFolded = false
    // Drops a fold still pending from an earlier scan, so the stages fold 3 seconds after this
    // one.
    body.removeCallbacks(foldStages)
    body.postDelayed(foldStages, 3000)
    // A Pro scan that found something is offered a keep-watching on the whole
    // list, not just the fresh ones.
    if (pro && vis.isNotEmpty()) {
        saveOffer = all
    }
    show(MainActivity.Screen.Home)
    tapsSinceScan = 0
    if (pro && vis.isNotEmpty()) prepareSaveOffer(all)
}

// Runs one detector group; a crash is logged and noted, and the scan goes on
// with nothing from that group. Cancellation is passed on.
internal suspend fun safe(
    activity: MainActivity, errors: MutableList<String>, what: String, block: suspend () -> List<Finding>
): List<Finding> = try { block() } catch (e: Exception) {
    // Rethrown so cancelling the scan still stops every group.
    if (e is CancellationException) throw e
    ZoeLog.log(activity, "scan", "$what crashed: $e")
    errors.add("$what crashed: $e")
    emptyList()
}
