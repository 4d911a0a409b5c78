/*
 * Resolves the device's position without ever throwing. Both lookups first check the fine-location
 * permission and whether location is on, then prefer a recent cached fix from lastKnown before
 * blocking for a new reading. current accepts a cache up to two minutes old and waits up to 8 s on
 * one provider; fresh needs a cache under 20 s and 25 m, asks several providers at once for up to
 * 9 s, then falls back to the cache and then to current. New readings are only requested on API
 * 30+ off the main thread. tag writes "lat,lon" with five decimals, metersBetween turns two tags
 * back into metres, and distanceText shows 347 m as "350 m" and 1234 m as "1.2 km".
 */
package com.zenvilix.zoe

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Best-effort device location.
 *
 * This must NEVER throw: a denied or missing location permission, or location services
 * switched off, simply yields null.
 */
object Place {
    /**
     * 30 × 60 000 = 1 800 000 ms; lastKnown drops any fix at least this old, so every cached
     * answer from this object is under half an hour old.
     */
    private const val FRESH_MS = 30L * 60_000L

    /** Newest last-known fix from any enabled provider that is under [FRESH_MS] old, or null.
     * Never wakes the radio. */
    private fun lastKnown(ctx: Context, lm: LocationManager): Location? = try {
        // Fixes recorded long ago would mislabel a report, so anything older than 30 minutes
        // is not "here".
        lm.getProviders(true)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null } }
            .filter { System.currentTimeMillis() - it.time < FRESH_MS }
            .maxByOrNull { it.time }
    } catch (e: Exception) { null }

    fun current(ctx: Context): Location? = try {
        // The permission is required even to read cached fixes; without it the answer is null and
        // nothing is logged.
        if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) null
        else {
            // A missing LocationManager returns null from the method directly, so nothing is
            // logged.
            val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
            if (!lm.isLocationEnabled) null // location services are off
            else {
            // Example: a cached fix 90 s old is returned at once; one 5 minutes old leads on to a
            // new request and can still come back from the final lastKnown call.
            val cached = lastKnown(ctx, lm)
            // A fix under two minutes old is as good as "here"; repeated queries reuse it
            // instead of asking the providers again.
            if (cached != null && System.currentTimeMillis() - cached.time < 2 * 60_000L) cached
            else {
            // On the main thread or below API 30, got is null and only the lastKnown fallback
            // below applies.
            val got = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Looper.myLooper() != Looper.getMainLooper()) {
                // Waiting for a fresh fix blocks, so it is only done off the main thread.
                val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .firstOrNull { lm.isProviderEnabled(it) }
                // GPS is preferred over network; with neither enabled there is nothing to wait
                // for.
                if (provider == null) null
                else {
                    // Set by the callback on the executor thread and read here after the latch is
                    // released or times out.
                    var fix: Location? = null
                    val latch = CountDownLatch(1)
                    val ex = Executors.newSingleThreadExecutor()
                    val cancel = CancellationSignal()
                    // The executor only carries this one callback, so it is shut down in finally
                    // even when the request throws; the request is cancelled there too.
                    try {
                        // The callback also runs with null when the provider cannot produce a fix,
                        // and counts the latch down either way.
                        lm.getCurrentLocation(provider, cancel, ex) { loc -> fix = loc; latch.countDown() }
                        // Waits at most 8 s; the await result is ignored, so after a timeout fix
                        // is whatever the callback has set by then, which is null if it has not
                        // run.
                        latch.await(8, TimeUnit.SECONDS)
                    } finally { cancel.cancel(); ex.shutdownNow() }
                    fix
                }
            } else null
            // The second lastKnown call still filters to fixes under 30 minutes, so a stale
            // position is never returned.
            got ?: lastKnown(ctx, lm) // no fresh fix; fall back to the last known one
            }
            }
        }
    } catch (e: Throwable) {
        // Never let a location hiccup — a missing permission, a weak device, a confused system
        // service — take down a feature that only wanted a place name.
        ZoeLog.log(ctx, "place", "no location fix: $e"); null
    }

    // Like `current()`, but stricter about the cached fix: it is only reused when under 20 s old
    // and accurate to 25 m; otherwise the enabled providers are asked for a new reading.
    fun fresh(ctx: Context): Location? = try {
        if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) null else {
            val lm = ctx.getSystemService(LocationManager::class.java)
            if (lm == null || !lm.isLocationEnabled) null else {
                val cached = lastKnown(ctx, lm)
                // Example: a cached fix 15 s old with 12 m accuracy is returned at once; one 15 s
                // old at 40 m, one 25 s old, or one without an accuracy goes on to new requests.
                if (cached != null && System.currentTimeMillis() - cached.time < 20_000L &&
                    cached.hasAccuracy() && cached.accuracy <= 25f) cached
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    Looper.myLooper() != Looper.getMainLooper()) {
                    // Ask GPS and fused (or network, if neither is on) for their own fresh
                    // readings concurrently.
                    val providers = buildList {
                        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)) add(LocationManager.FUSED_PROVIDER)
                        // Network is only asked when neither GPS nor fused was added, so at most
                        // two providers are queried.
                        if (isEmpty() &&
                            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
                    }
                    // Callbacks run on separate pool threads and may add at the same moment, so a
                    // thread-safe list collects them.
                    val fixes = CopyOnWriteArrayList<Location>()
                    if (providers.isNotEmpty()) {
                        // One count per provider; every callback counts down, including those that
                        // report null.
                        val latch = CountDownLatch(providers.size)
                        // One thread per provider so no callback waits behind another.
                        val ex = Executors.newFixedThreadPool(providers.size)
                        // One cancel per request; the ones still running are cancelled in finally.
                        val cancels = providers.map { CancellationSignal() }
                        try {
                            providers.forEachIndexed { i, p ->
                                lm.getCurrentLocation(p, cancels[i], ex) { loc ->
                                    if (loc != null) fixes.add(loc)
                                    latch.countDown()
                                }
                            }
                            // Whatever fixes arrived within 9 s are compared next; a fix without
                            // accuracy ranks as 99 999 m, so any fix with an accuracy beats it.
                            // With no fixes, the cached fix (up to 30 minutes old) is used, else
                            // current runs its own lookup.
                            latch.await(9, TimeUnit.SECONDS)
                        } finally { cancels.forEach { it.cancel() }; ex.shutdownNow() }
                    }
                    // The most precise reading wins; providers that decline report null.
                    fixes.minByOrNull { if (it.hasAccuracy()) it.accuracy else 99_999f }
                        ?: cached ?: current(ctx)
                } else cached ?: current(ctx)
            }
        }
    } catch (e: Throwable) {
        ZoeLog.log(ctx, "place", "no fresh location fix: $e"); null
    }

    /** "12.34567,-8.90123" — a compact position tag that [metersBetween] reads back. */
    fun tag(l: Location) = String.format(Locale.US, "%.5f,%.5f", l.latitude, l.longitude)

    /**
     * Returns metres between two tags written by tag; null for null or blank input, a tag with no
     * comma (the destructuring throws) or a part that is not a number.
     */
    fun metersBetween(a: String?, b: String?): Float? = try {
        if (a.isNullOrBlank() || b.isNullOrBlank()) null
        else {
            val (aLat, aLon) = a.split(',')
            val (bLat, bLon) = b.split(',')
            FloatArray(1).also {
                // distanceBetween writes the result into element 0 of the array; also hands the
                // array on so [0] can read it.
                Location.distanceBetween(aLat.toDouble(), aLon.toDouble(),
                    bLat.toDouble(), bLon.toDouble(), it)
            }[0]
        }
    } catch (e: Exception) { null }

    /** Distance for display: rounded to 10 m below a kilometre, else kilometres with one decimal. */
    fun distanceText(m: Float) =
        if (m < 1000f) "${Math.round(m / 10f) * 10} m"
        else String.format(Locale.US, "%.1f km", m / 1000f)

    // Two places closer than this count as the same place.
    const val SAME_PLACE_M = 150f
}
