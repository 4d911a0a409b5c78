package com.zenvilix.zoe

/** Sorts findings by level, highest first. */
internal class DrawGroupDescending : Comparator<Finding> {
    /**
     * b is compared to a, so higher levels come first.
     */
    override fun compare(a: Finding, b: Finding) = compareValues(b.level, a.level)
}
