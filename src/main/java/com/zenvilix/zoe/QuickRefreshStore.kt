/*
 * Stores the merged findings with the notes, records the fresh ones as recent, then returns what
 * ScanStore reports as new.
 */
package com.zenvilix.zoe

internal suspend fun quickRefreshStore(
    activity: MainActivity,
    merged: List<Finding>,
    fresh: List<Finding>,
): List<Finding> {
    ScanStore.save(activity, "scan", merged, activity.notes)
    Recent.record(activity, fresh, false)
    return ScanStore.findNew(activity, fresh, false)
}
