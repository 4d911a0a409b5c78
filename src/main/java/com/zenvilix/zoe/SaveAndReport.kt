/*
 * Saves the visible findings as a place off the main thread, then shows the outcome in a toast.
 */
package com.zenvilix.zoe

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAndReport(
    activity: MainActivity,
    all: List<Finding>,
    existing: Places.PlaceRec?,
    name: String,
    here: String,
    vis: List<Finding>,
) {
    // Places.save runs on the IO dispatcher; a null result means the save failed.
    val r = withContext(Dispatchers.IO) { Places.save(activity, existing, name, here, vis) }
    // On failure, all findings are kept as a pending save offer.
    if (r == null) activity.saveOffer = all
    // For example, five fresh names added to an existing place list the first three, then "and 2
    // more".
    val msg = if (r == null) "Could not save the place (see zoe log)"
        else "Saved to ${r.place.name}: ${r.total} devices" +
            if (r.addedToExisting && r.fresh.isNotEmpty())
                ". New here: ${r.fresh.take(3).joinToString()}" +
                    if (r.fresh.size > 3) " and ${r.fresh.size - 3} more" else "" else ""
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    // Showing Home again refreshes it, but only when it is already the current screen.
    if (activity.screen == MainActivity.Screen.Home) activity.show(MainActivity.Screen.Home)
}
