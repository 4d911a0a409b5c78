/*
 * Streams location fixes to a callback between start and stop. start checks the permission and
 * that Location is on, then stores the manager. It registers the single listener cb on gps and,
 * from API 31, on fused, both limited to one fix a second on the main looper. stop removes cb from
 * the stored manager and clears it.
 */
package com.zenvilix.zoe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

/**
 * Passes GPS fixes to [onFix] while started. Never throws: a provider failure is
 * logged, and start() returns false when no provider could be listened to.
 */
class GpsFeed(private val ctx: Context, private val onFix: (Location) -> Unit) {

    /**
     * cb hands each fix to onFix unchanged on the main thread. When both providers are registered,
     * onFix receives fixes from each.
     */
    private val cb = object : LocationListener {
        override fun onLocationChanged(l: Location) = onFix(l)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private var lm: LocationManager? = null

    fun start(): Boolean {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return false
        val m = ctx.getSystemService(LocationManager::class.java) ?: return false
        if (!m.isLocationEnabled) return false
        // The manager is stored before registering, so stop can remove cb even if only one
        // provider was registered.
        lm = m
        val providers = buildList {
            add("gps")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add("fused")
        }
        var any = false
        for (p in providers) {
            try {
                if (m.isProviderEnabled(p)) {
                    // at most one fix a second
                    m.requestLocationUpdates(p, 1_000L, 0f, cb,
                                             Looper.getMainLooper())
                    any = true
                }
            } catch (t: Throwable) {
                ZoeLog.log(ctx, "gps", "could not listen to $p: $t")
            }
        }
        // false means no updates will arrive, though lm stays set until stop.
        return any
    }

    fun stop() {
        // This does nothing if start never stored a manager, and a second call finds lm null.
        try { lm?.removeUpdates(cb) } catch (_: Throwable) {}
        lm = null
    }
}
