package com.zenvilix.zoe

/** Run the local network sweep. */
internal suspend fun MainActivity.runLanSweep(errors: MutableList<String>): List<Finding> {
    return safe(this, errors, "Network sweep") {
        // errors is passed on so the sweep can record its own problems.
        lanSweepStep(errors)
    }
}
