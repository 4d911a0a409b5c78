package com.zenvilix.zoe

/** Save this scan, record it as recent, and return the findings that are new. */
internal suspend fun MainActivity.saveAndFindNew(
    all: List<Finding>,
    errors: List<String>,
): List<Finding> {
    // toList copies errors, so the saved scan keeps this snapshot.
    ScanStore.save(this, "scan", all, errors.toList())
    Recent.record(this, all)
    return ScanStore.findNew(this, all, false)
}
