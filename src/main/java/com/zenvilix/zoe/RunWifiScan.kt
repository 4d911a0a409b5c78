package com.zenvilix.zoe

/** Runs the nearby Wi-Fi scan through the scan's guarded runner [safe] and reports progress on the "wifi" stage. */
internal suspend fun runWifiScan(
    activity: MainActivity,
    errors: MutableList<String>,
    safe: suspend (MainActivity, MutableList<String>, String, suspend () -> List<Finding>) -> List<Finding>,
): List<Finding> {
    // The stage is marked running before the scan and done with its counts after.
    activity.setStage("wifi", MainActivity.StageState.RUN,
        "listening for networks, including hidden ones...")
    val got = safe(activity, errors, "Nearby Wi-Fi scan") {
        WifiApScanner(activity, errors).scan()
    }
    // Hidden networks are counted by exact title text, so this string must match the scanner's
    // title.
    val hidden = got.count { it.title == "(hidden network)" }
    activity.setStage("wifi", MainActivity.StageState.DONE,
        "${got.size} networks heard, $hidden hidden")
    return got
}
