package com.zenvilix.zoe

/** Sorts alerts by their first value, highest first. */
internal class DrawAlertsDescending : Comparator<Pair<String, *>> {
    /**
     * Arguments are swapped, so larger first values sort before smaller ones.
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>) =
        compareValues(b.first, a.first)
}
