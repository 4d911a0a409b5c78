package com.zenvilix.zoe

/** The network-sweep progress callback, handed to the scanner. */
internal fun MainActivity.meterCallback():
    (LanScanner.Phase, Int, Int) -> Unit = { p, done, total ->
    onMeter(p, done, total)
}
