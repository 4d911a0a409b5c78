/*
 * Orders live tracker hits by their smoothed value, highest first.
 */
package com.zenvilix.zoe

val SMOOTHED_DESCENDING = compareByDescending<TrackerLocatorActivity.LiveHit> { it.smoothed }
