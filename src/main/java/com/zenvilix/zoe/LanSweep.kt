package com.zenvilix.zoe

/** Run the local network sweep. */
internal suspend fun MainActivity.runLanSweep(errors: MutableList<String>): List<Finding> {
    return errors.guard("Network sweep") {
        // errors is passed on so the sweep can record its own problems.
        lanSweepStep(errors)
    }
}
