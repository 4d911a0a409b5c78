/*
 * Picks the deeper-access state from Shizuku pairing and a start attempt, and logs the result.
 */
package com.zenvilix.zoe

internal suspend fun readHw(activity: MainActivity): MainActivity.Hw {
    val hw = when {
        // When unpaired, no start is attempted.
        !ZoeShizuku.isPaired() -> MainActivity.Hw.NOT_SET_UP
        ZoeShizuku.ensureRunning(activity) -> MainActivity.Hw.ON_BUILT_IN
        else -> MainActivity.Hw.WIRELESS_OFF
    }
    ZoeLog.log(activity, "ui", "deeper access: $hw")
    return hw
}
