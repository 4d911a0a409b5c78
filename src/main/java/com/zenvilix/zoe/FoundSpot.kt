/*
 * Saves one location fix as a record. capture checks the permission, that Location is on, and
 * which providers are enabled. If any check fails, it shows a toast and calls onDone(false).
 * Otherwise it registers one shared listener on every enabled provider. The listener keeps the
 * most accurate fix in the local best. A main-looper Handler fires after WAIT_MS, unregisters the
 * listener and appends best to found_spots.txt as one tab-separated line. Both the listener and
 * the timer run on the main looper, so best is only touched from that thread.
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
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * Saves the current spot: listens to every enabled location provider for a while,
 * keeps the most accurate fix and appends it to found_spots.txt.
 */
object FoundSpot {

    // how long fixes are collected before the best one is kept
    private const val WAIT_MS = 10_000L

    /**
     * [kind] and [label] are written next to the coordinates in found_spots.txt.
     * [onDone] gets true once a fix was found and saved, false otherwise.
     */
    fun capture(activityCtx: Context, kind: String, label: String, onDone: (Boolean) -> Unit = {}) {
        // The application context is used for the toasts, the system service and the delayed
        // callback, so the 10-second callback keeps no reference to the calling activity.
        val ctx = activityCtx.applicationContext
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "Location permission is off, so zoe cannot save the spot.",
                           Toast.LENGTH_LONG).show()
            onDone(false); return
        }
        val lm = ctx.getSystemService(LocationManager::class.java)
        if (lm == null || !lm.isLocationEnabled) {
            Toast.makeText(ctx, "Turn Location on to save the spot.",
                           Toast.LENGTH_LONG).show()
            onDone(false); return
        }
        // fused is only offered on API 31 (S) and later. The filter drops providers that are
        // disabled or throw. For example, with GPS off and network on, providers becomes
        // [network].
        val providers = buildList {
            add("gps")
            add("network")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add("fused")
        }.filter {
            try { lm.isProviderEnabled(it) } catch (_: Exception) { false }
        }
        if (providers.isEmpty()) {
            Toast.makeText(ctx, "No location source is available.", Toast.LENGTH_LONG).show()
            onDone(false); return
        }

        // WAIT_MS / 1000 is 10, so the log reads "for 10 s".
        ZoeLog.log(ctx, "found", "FOUND IT tapped ($kind, $label): collecting the best fix for " +
                   "${WAIT_MS / 1000} s from $providers")
        Toast.makeText(ctx, "Getting the most precise spot. Hold still for 10 seconds.",
                       Toast.LENGTH_LONG).show()

        var best: Location? = null
        val listener = object : LocationListener {
            override fun onLocationChanged(l: Location) {
                // The first fix is always taken. A later fix replaces it only if it reports an
                // accuracy with a smaller radius. For example, an 8 m gps fix replaces a 25 m
                // network fix, but a 30 m one that arrives afterwards does not.
                if (best == null || (l.hasAccuracy() && l.accuracy < best!!.accuracy)) best = l
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        for (p in providers) {
            try {
                // minTime 0 and minDistance 0 ask for every fix. Because one listener serves all
                // providers, best is compared across providers. If a provider throws, it is logged
                // and skipped, and the timer below still runs.
                lm.requestLocationUpdates(p, 0, 0f, listener,
                                          Looper.getMainLooper())
            } catch (t: Throwable) {
                ZoeLog.log(ctx, "found", "could not listen to $p: $t")
            }
        }

        Handler(Looper.getMainLooper()).postDelayed({
            // Updates are removed before best is read, so no later fix can change it.
            try { lm.removeUpdates(listener) } catch (_: Throwable) {}
            val fix = best
            if (fix == null) {
                ZoeLog.log(ctx, "found", "FOUND IT: no fix in ${WAIT_MS / 1000} s")
                Toast.makeText(ctx, "No GPS fix. Move near a window or outside and try again.",
                               Toast.LENGTH_LONG).show()
                onDone(false); return@postDelayed
            }
            // -1 marks a fix without accuracy, and that value goes to the file, the log and the
            // toast.
            val metres = if (fix.hasAccuracy()) fix.accuracy.toInt() else -1
            try {
                // Locale.US keeps a dot as the decimal separator. For example, 48.8583701 becomes
                // 48.858370.
                val lat = String.format(Locale.US, "%.6f", fix.latitude)
                val lon = String.format(Locale.US, "%.6f", fix.longitude)
                // Fields are written in this order: time in ms, kind, label, lat, lon, metres,
                // provider. Tabs in label become spaces so each line keeps seven fields.
                File(Store.of(ctx).filesDir, "found_spots.txt").appendText(
                    listOf(System.currentTimeMillis(), kind,
                           label.replace('\t', ' '), lat, lon,
                           metres, fix.provider ?: "").joinToString("\t") + "\n")
            } catch (t: Exception) {
                // A write failure is logged and ends in onDone(false): nothing was saved.
                ZoeLog.log(ctx, "found", "could not save the spot: $t")
                onDone(false); return@postDelayed
            }
            ZoeLog.log(ctx, "found", "FOUND IT saved: $kind $label at ${Place.tag(fix)} " +
                       "+/- $metres m (${fix.provider})")
            Toast.makeText(ctx, "Saved the spot, within about ${metres} m. " +
                           "Export scan trail in Settings, About shows it.",
                           Toast.LENGTH_LONG).show()
            onDone(true)
        }, WAIT_MS)
    }
}
