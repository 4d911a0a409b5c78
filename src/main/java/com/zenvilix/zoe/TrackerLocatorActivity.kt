/*
 * Runs a continuous Bluetooth LE scan and keeps one reading per address for recognised trackers.
 * Every half second it picks one to focus on and redraws a strength bar, a trend line and a
 * direction arrow. The scan callback fills the shared `live` map under its lock, and the
 * main-thread tick reads a filtered copy of it. Sensor callbacks drive a step-and-compass position
 * model, and each accurate GPS fix pulls that model toward a GPS-derived point; recordSample tags
 * the focused signal with that position and infers a strongest spot, which updateArrow turns into
 * an angle relative to the corrected heading. Startup runs in order: permissions, an optional
 * distance check against the last known spot, then startSweep, which starts sensors, location and
 * the tick. stopSweep undoes all three and runs on rescan, on FOUND IT and in onDestroy.
 */
package com.zenvilix.zoe

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Live tracker locator. Scans continuously for trackers, shows the strongest
 * signal as a bar and, once the walk is informative, an arrow toward the
 * strongest spot. Tap SCAN NOW to rescan; tap a found tracker to lock on.
 * Signal strength only compares; "how far" is a rough guide, never a precise
 * distance.
 */
class TrackerLocatorActivity : AppCompatActivity() {

    /**
     * Tuning constants for the walk model and the extra keys read in onCreate.
     */
    companion object {
        /**
         * Intent extra naming the tracker family to search for; a blank value counts as absent,
         * leaving the screen in any-tracker mode.
         */
        const val EXTRA_FAMILY = "family"
        /**
         * Intent extra with a Bluetooth address to lock onto; refreshUi compares it
         * case-insensitively against scanned addresses.
         */
        const val EXTRA_ADDR = "addr"
        /**
         * Walk-model distance in metres below which updateArrow hides the arrow, and arrowText
         * says nowhere walked so far is stronger.
         */
        private const val MIN_ARROW_M = 1.5f
        /**
         * Smoothed RSSI at or above which recordSample sets targetNear, switching the arrow to the
         * green circle; -50 dBm maps to about 0.77 on the bar.
         */
        private const val NEAR_DBM = -50f
        /**
         * Metres added to the walk position for each detected step, along the corrected heading.
         */
        private const val STRIDE_M = 0.7f
    }

    /**
     * One tracker as heard at one address: rssi is the latest packet, smoothed is a running
     * average weighted 0.55 old and 0.45 new, peak is the highest raw reading, and lastSeen is the
     * wall-clock millis of the last packet.
     */
    data class LiveHit(
        val addr: String, val family: String,
        var rssi: Int, var smoothed: Float, var peak: Int, var lastSeen: Long
    )

    /**
     * Main-looper handler that runs uiTick, so refreshUi and every view update happen on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written by scanCb and read by refreshUi, so every access is wrapped in synchronized(live);
     * keying by address keeps exactly one entry per device, and refreshUi re-sorts by strength
     * anyway.
     */
    private val live = LinkedHashMap<String, LiveHit>()   // addr -> latest hit

    // Live walking-warmer state
    private data class Sample(val x: Float, val y: Float, val rssi: Float, val at: Long)
    /**
     * Position-tagged smoothed RSSI, at most one every 400 ms and capped at 400 entries with the
     * oldest dropped, so it spans up to about 160 s of fresh signal.
     */
    private val samples = ArrayList<Sample>()
    /**
     * Low-pass of the accelerometer Z axis; a magnitude above 6.5 is read as the phone lying flat
     * when the heading frame is chosen, and the 9.8 start assumes flat until readings arrive.
     */
    private var gravZ = 9.8f
    /**
     * Slow average of the total acceleration magnitude; a step is a spike more than 1.3 above it.
     */
    private var baseMag = 9.8f
    /**
     * Time of the last counted step, enforcing at least 350 ms between steps.
     */
    private var lastStepAt = 0L
    /**
     * Trimmed to 6 s in trendLine and fed only from fresh packets, so a gap longer than 6 s
     * empties it.
     */
    private val trend = ArrayList<Pair<Long, Float>>()   // (t, smoothed) over last ~6s
    /**
     * Text written into every trail point by onFix, so the saved walk shows what was heard at each
     * fix.
     */
    private var lastSignal = "none"   // what we heard last
    private var lastArrowAt = 0L      // arrow redraw throttle
    /**
     * gpsGood needs a fix within 4 s of now and an accuracy of 12 m or better; 999 means no
     * accuracy and fails both the blend and the display test.
     */
    private var lastFixAt = 0L        // time of the last GPS fix
    private var gpsAcc = 999f         // last GPS accuracy (m)

    /**
     * 0 means no walk is open; only startLocation opens one, and only when GPS starts.
     */
    private var walkId = 0L           // trail walk for this screen
    /**
     * Once set, onFix stops adding trail points and onDestroy skips ending the walk; SCAN NOW
     * zeroes walkId so the next startLocation opens a fresh walk.
     */
    private var foundIt = false       // FOUND IT confirmed; walk already ended
    /**
     * Kept so stopSensors can unregister the same listener from the same manager.
     */
    private var sensors: SensorManager? = null
    /**
     * Created once in startLocation and reused across rescans, with start and stop called on it
     * each time.
     */
    private var gps: GpsFeed? = null     // raw-GPS anchor

    private lateinit var statusText: TextView
    private lateinit var titleText: TextView
    private lateinit var proximityText: TextView
    private lateinit var dbmText: TextView
    private lateinit var peakText: TextView
    private lateinit var arrowText: TextView
    private lateinit var passBar: android.widget.ProgressBar
    private lateinit var trendText: TextView
    private lateinit var arrowView: ArrowView
    private lateinit var signalBar: SignalBarView
    private lateinit var listBox: LinearLayout

    /**
     * Kept so stopSweep stops the scan on the same scanner that started it.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * Guards startSweep against starting twice and stopSweep against stopping a scan that never
     * started; uiTick also reschedules itself only while this is true.
     */
    private var scanning = false
    /**
     * Start of the current sweep; refreshUi derives the pass number and pass bar from it.
     */
    private var sweepStartedAt = 0L
    /**
     * Highest raw RSSI of the focused device for the "Strongest seen" line; cleared on rescan, on
     * show-all and on a switch of kind, and seeded from a row's peak when that row is tapped.
     */
    private var peakRssi: Int? = null
    private var targetFamily: String? = null   // null = any tracker
    private var targetAddr: String? = null     // lock to a specific device if set
    /**
     * Family and address of the previous tick's focus; refreshUi compares them to the new focus to
     * tell a switch of kind, which resets the walk, from an address change, which is only logged.
     */
    private var lastFocusFamily: String? = null
    private var lastFocusAddr: String? = null
    private var addrChangedAt = 0L   // when the same-kind device changed address

    /**
     * Converts dp to pixels by screen density and truncates; for example 16 dp at density 2.75
     * gives 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The result map is ignored: checkGpsThenStart runs after the request dialog whatever the user
     * answered.
     */
    private val perm =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            checkGpsThenStart()
        }

    private lateinit var th: ZoeTheme.Palette

    /**
     * Builds the whole view tree in code and only then calls ensurePermsThenGo, because the start
     * path writes to statusText and the views the tick updates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        th = ZoeTheme.palette(this)
        // takeIf turns empty or whitespace extras into null, so an empty family means any tracker.
        targetFamily = intent.getStringExtra(EXTRA_FAMILY)?.takeIf { it.isNotBlank() }
        targetAddr = intent.getStringExtra(EXTRA_ADDR)?.takeIf { it.isNotBlank() }

        // The root frame stacks a full-screen cropped background image under the scrolling column.
        val root = android.widget.FrameLayout(this).apply { setBackgroundColor(th.bgColor) }
        root.addView(android.widget.ImageView(this).apply {
            setImageResource(th.bgRes); colorFilter = th.bgFilter
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        }, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(20))
        }

        val back = TextView(this).apply {
            text = "‹ Back"; textSize = 16f; setTextColor(th.text); setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(4), dp(16), dp(10)); isClickable = true
            setOnClickListener { finish() }
        }
        body.addView(back)

        // The title reflects the target family; the show-all button and the list rows rewrite it
        // when the target changes.
        titleText = SteelText(this).apply {
            text = targetFamily?.let { "FIND: " + it.uppercase() } ?: "TRACKER LOCATOR"
            textSize = 20f
            setTypeface(Typeface.create("sans-serif", Typeface.BOLD))
            setPadding(0, 0, 0, dp(6))
        }
        body.addView(titleText)
        statusText = TextView(this).apply {
            text = "Starting fast Bluetooth sweep..."
            textSize = 14f; setTextColor(th.textDim)
            setPadding(0, 0, 0, dp(12))
        }
        body.addView(statusText)

        // Pass progress: fills over each 10s pass.
        passBar = android.widget.ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            // Progress is a percentage, 0 to 100, of the current 10 s pass, set on every
            // refreshUi.
            max = 100; progress = 0
            progressTintList = android.content.res.ColorStateList.valueOf(
                Color.rgb(76, 141, 255)
            )
        }
        body.addView(passBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(8)).apply { bottomMargin = dp(12) })

        val arrowCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                setColor(th.panelFill); cornerRadius = dp(12).toFloat()
                setStroke(dp(1), th.panelStroke)
            }
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        arrowView = ArrowView(this)
        // Fixed 120 dp square; ArrowView takes its radius from the shorter side.
        arrowCard.addView(arrowView, LinearLayout.LayoutParams(dp(120), dp(120)))
        trendText = TextView(this).apply {
            text = ""
            textSize = 18f
            gravity = android.view.Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(th.textDim)
            setPadding(0, dp(4), 0, 0)
        }
        arrowCard.addView(trendText)
        arrowText = TextView(this).apply {
            text = "The arrow appears after a few steps."
            textSize = 13f; gravity = android.view.Gravity.CENTER
            setTextColor(th.textDim); setPadding(0, dp(4), 0, 0)
        }
        arrowCard.addView(arrowText)
        body.addView(arrowCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })

        val meterCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(th.panelFill); cornerRadius = dp(12).toFloat()
                setStroke(dp(1), th.panelStroke)
            }
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        proximityText = TextView(this).apply {
            text = "NOT SEEN YET"
            textSize = 24f; gravity = android.view.Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD); setTextColor(th.textDim)
            setPadding(0, 0, 0, dp(12))
        }
        meterCard.addView(proximityText)

        // Fixed 44 dp tall; SignalBarView rounds its corners at a quarter of its height.
        signalBar = SignalBarView(this)
        meterCard.addView(signalBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply {
            bottomMargin = dp(10)
        })

        dbmText = TextView(this).apply {
            text = "Walk slowly. Bar turns red when heard, then fills to green as you get closer."
            textSize = 13f; gravity = android.view.Gravity.CENTER
            setTextColor(th.textDim)
        }
        meterCard.addView(dbmText)
        peakText = TextView(this).apply {
            text = ""; textSize = 12f; gravity = android.view.Gravity.CENTER
            setTextColor(th.amber); setPadding(0, dp(6), 0, 0)
        }
        meterCard.addView(peakText)
        body.addView(meterCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })

        val scanBtn = TextView(this).apply {
            text = "SCAN NOW"
            textSize = 14f; gravity = android.view.Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(th.buttonText)
            letterSpacing = 0.15f
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, th.metal
            ).apply { cornerRadius = dp(14).toFloat(); setStroke(dp(1), th.buttonStroke) }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isClickable = true
            // Rescan runs in a fixed order: stopSweep first clears the scanning flag, which
            // startSweep would otherwise see and return early on; clearing live drops old hits;
            // resetWalk drops the old samples and target.
            setOnClickListener {
                ZoeLog.log(this@TrackerLocatorActivity, "tracker", "SCAN NOW tapped (target=${targetFamily ?: "ALL"})")
                // After a FOUND IT the walk was already ended, so zeroing walkId lets
                // startLocation open a new one; otherwise the same walk carries on across the
                // rescan.
                if (foundIt) walkId = 0L   // that walk was already ended
                foundIt = false
                stopSweep()
                synchronized(live) { live.clear() }
                peakRssi = null
                resetWalk()
                statusText.text = "Scanning again for trackers..."
                startSweep()
                // Redraws at once so the cleared state shows before the next tick.
                refreshUi()
            }
        }
        body.addView(scanBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })

        // FOUND IT: capture the spot; on success scanning stops and the walk
        // is marked found.
        val foundBtn = TextView(this).apply {
            text = "FOUND IT"
            textSize = 14f; gravity = android.view.Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(th.buttonText)
            letterSpacing = 0.15f
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, th.metal
            ).apply { cornerRadius = dp(14).toFloat(); setStroke(dp(1), th.buttonStroke) }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isClickable = true
            setOnClickListener {
                // A successful FOUND IT stops further captures until SCAN NOW clears the flag.
                if (foundIt) return@setOnClickListener
                // Family saved with the spot: the current focus, else the requested family, else
                // the generic word.
                val fam = lastFocusFamily ?: targetFamily ?: "tracker"
                statusText.text = "Getting the most precise spot. Hold still for 10 seconds."
                FoundSpot.capture(this@TrackerLocatorActivity, "tracker", fam) { ok ->
                    if (isFinishing || isDestroyed) return@capture
                    if (ok) {
                        // foundIt is set before the walk is ended, so onDestroy will not end the
                        // same walk again as not found.
                        foundIt = true
                        if (walkId != 0L) ScanTrail.walkEnd(
                            this@TrackerLocatorActivity, walkId, "tracker", true
                        )
                        // Stops scan, sensors, GPS and the tick, so the FOUND text is not
                        // overwritten by the next refresh.
                        stopSweep()
                        proximityText.text = "FOUND"
                        proximityText.setTextColor(Color.rgb(0, 230, 118))
                        trendText.text = ""
                        statusText.text = "FOUND IT saved. Tracking stopped. " +
                            "Tap SCAN NOW to look for another."
                    } else {
                        statusText.text = "Could not save the spot. Still tracking."
                    }
                }
            }
        }
        body.addView(foundBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })

        // Emptied and rebuilt on every refreshUi with the show-all button and one row per live
        // tracker.
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(listBox)

        val scroll = android.widget.ScrollView(this).apply {
            addView(body)
            isFillViewport = true
        }
        // Zero height with weight 1 lets the scroll view take all the column's height.
        col.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(col, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Pads the column by the system-bar insets so content clears the status and navigation
        // bars, then returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            col.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }
        setContentView(root)
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        // Status- and navigation-bar icon contrast follows the palette's light flag.
        ic.isAppearanceLightStatusBars = th.light; ic.isAppearanceLightNavigationBars = th.light

        ZoeLog.log(this, "tracker", "TrackerLocator opened (target=${targetFamily ?: "ALL"}, addr=${targetAddr ?: "any"})")
        ensurePermsThenGo()
    }

    /**
     * Requests only the missing permissions: BLUETOOTH_SCAN only from API 31, where it exists, and
     * fine location on every version. If nothing is missing it goes straight on without a dialog.
     */
    private fun ensurePermsThenGo() {
        val need = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED
        ) need.add(Manifest.permission.BLUETOOTH_SCAN)
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) need.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (need.isNotEmpty()) perm.launch(need.toTypedArray()) else checkGpsThenStart()
    }

    // Known tracker + phone well away from where it was last seen =>
    // warn with the distance and ask whether to search here anyway.
    private fun checkGpsThenStart() {
        // Without a target family there is no last spot to compare, so scanning starts at once.
        val fam = targetFamily ?: return startSweep()
        val last = Trackers.lastLocation(this, fam)
        if (last.isNullOrBlank()) return startSweep()
        statusText.text = "Checking GPS distance to where this $fam was last seen..."
        // The position lookup runs on a plain background thread, and the result is handled back on
        // the UI thread.
        Thread {
            val coarse = Place.current(this)
            // With no current position the distance is null, and scanning starts without a
            // warning.
            val d = if (coarse != null) Place.metersBetween(Place.tag(coarse), last) else null
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Threshold is 150 m: at 120 m from the last spot scanning starts, while at 400 m
                // the dialog asks first.
                if (d == null || d <= Place.SAME_PLACE_M) startSweep()
                else {
                    val away = Place.distanceText(d)
                    ZoeLog.log(this, "tracker", "GPS distance warning: $away from last known spot of $fam")
                    // Cancel and dismissing the dialog both close the screen; only "Search anyway"
                    // starts the sweep.
                    AlertDialog.Builder(this)
                        .setTitle("Tracker was last seen $away away")
                        .setMessage(
                            "You are about $away from where this $fam was last heard. " +
                            "It most likely isn't here. Are you sure you want to look for it here?"
                        )
                        .setNegativeButton("Cancel") { _, _ -> finish() }
                        .setPositiveButton("Search anyway") { _, _ -> startSweep() }
                        .setOnCancelListener { finish() }
                        .show()
                }
            }
        }.start()
    }

    /**
     * Returns at once if already scanning. Low-latency mode with a report delay of 0 hands every
     * advertisement to scanCb as it arrives, and the null filter list means all devices are
     * reported, so recognising trackers is left to Trackers.detect.
     */
    private fun startSweep() {
        if (scanning) return
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            statusText.text = "Bluetooth is off. Turn on Bluetooth and reopen Tracker Locator."
            return
        }
        scanner = adapter.bluetoothLeScanner
        val sc = scanner
        if (sc == null) {
            statusText.text = "Bluetooth LE scanner is not available on this device."
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0).build()
        // Sensors, location and the UI tick start only after startScan succeeds; if it throws, the
        // message is shown and nothing else starts.
        try {
            sc.startScan(null, settings, scanCb)
            scanning = true
            sweepStartedAt = System.currentTimeMillis()
            statusText.text = "Starting the Bluetooth scanner..."
            startSensors()
            handler.post(uiTick)
        } catch (e: Throwable) {
            ZoeLog.log(this, "tracker", "TrackerLocator scan failed: $e")
            statusText.text = "Could not start Bluetooth scan: ${e.message}"
        }
    }

    /**
     * Can run any number of times: removing the tick and unregistering sensors are repeatable, and
     * the scan is stopped only while the flag says one is running. Errors from stopScan are
     * swallowed.
     */
    private fun stopSweep() {
        handler.removeCallbacks(uiTick)
        stopSensors()
        if (scanning) {
            try { scanner?.stopScan(scanCb) } catch (_: Throwable) {}
            scanning = false
        }
    }

    // Dead reckoning: steps from the accelerometer, heading from the rotation vector.
    private var posX = 0f; private var posY = 0f; private var steps = 0
    /**
     * Smoothed device azimuth in radians; heading() returns null until the first rotation-vector
     * event sets it.
     */
    private var azimuth: Float? = null
    /**
     * Set by the first rotation-vector event; until then recordSample stores nothing and arrowText
     * explains there is no compass.
     */
    private var haveCompass = false
    // Heading correction: sin/cos of the offset between compass and true
    // heading, seeded from the magnetic declination at the first GPS fix and
    // refined from the GPS bearing while walking.
    private var offS = 0f; private var offC = 1f   // sin/cos of correction angle
    /**
     * Declination is seeded once per screen, and resetWalk leaves it alone, so it survives
     * rescans.
     */
    private var offInit = false
    /**
     * The first GPS fix after a reset becomes the origin; resetWalk clears this so the walk
     * re-anchors.
     */
    private var haveOrigin = false
    private var originLat = 0.0; private var originLon = 0.0
    /**
     * Walk-model position when the origin fix arrived, so positions derived from GPS land in the
     * same frame as the step count.
     */
    private var originOffX = 0f; private var originOffY = 0f
    /**
     * One listener for both sensors: accelerometer events count steps and move the position, and
     * rotation-vector events update azimuth and the arrow.
     */
    private val sensorCb = object : SensorEventListener {
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        override fun onSensorChanged(e: SensorEvent) {
            val now = System.currentTimeMillis()
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    val ax = e.values[0]; val ay = e.values[1]; val az = e.values[2]
                    // Low-pass with weight 0.1 on each new Z reading, enough to tell flat from
                    // upright without following each step.
                    gravZ = gravZ * 0.9f + az * 0.1f
                    val m = Math.sqrt((ax * ax + ay * ay + az * az).toDouble()).toFloat()
                    baseMag = baseMag * 0.95f + m * 0.05f   // slow gravity baseline
                    // Example: with a baseline of 9.8, a reading of 11.2 is 1.4 above it and
                    // counts as a step if 350 ms have passed; the step counter rises even when
                    // there is no heading yet, but the position then stays put.
                    if (m - baseMag > 1.3f && now - lastStepAt > 350) {   // a step (hysteresis)
                        lastStepAt = now; steps++
                        heading()?.let {
                            // Heading 0 moves along +y and heading pi/2 along +x, the same
                            // convention updateArrow and onFix use.
                            posX += Math.sin(it.toDouble()).toFloat() * STRIDE_M
                            posY += Math.cos(it.toDouble()).toFloat() * STRIDE_M
                        }
                    }
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // Rotation matrix from the sensor's quaternion values; getOrientation reads
                    // azimuth from it.
                    val R = FloatArray(9)
                    SensorManager.getRotationMatrixFromVector(R, e.values)
                    // Held flat: read the device frame as is. Held upright:
                    // remap Z->Y so the heading follows the camera axis.
                    val W = if (Math.abs(gravZ) > 6.5f) R else FloatArray(9).also {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, it)
                    }
                    val o = FloatArray(3)
                    SensorManager.getOrientation(W, o)
                    // Azimuth in radians, within -pi..pi.
                    val newAz = o[0]
                    // Blend on the circle (sines and cosines) so the wrap at
                    // 0/360 does not jump.
                    azimuth = azimuth?.let {
                        // Example: old 179 degrees and new -179 blend to about 179.4, while
                        // averaging the raw angles would give 0.
                        val s = Math.sin(it.toDouble()).toFloat() * 0.8f +
                                Math.sin(newAz.toDouble()).toFloat() * 0.2f
                        val c = Math.cos(it.toDouble()).toFloat() * 0.8f +
                                Math.cos(newAz.toDouble()).toFloat() * 0.2f
                        Math.atan2(s.toDouble(), c.toDouble()).toFloat()
                    } ?: newAz
                    haveCompass = true
                    // Limits arrow updates from the compass to one every 80 ms, at most about 12 a
                    // second.
                    if (now - lastArrowAt > 80) { lastArrowAt = now; updateArrow() }
                }
            }
        }
    }

    /**
     * Refreshes every 500 ms while scanning; once scanning is false it stops rescheduling, and
     * stopSweep also removes any pending run.
     */
    private val uiTick = object : Runnable {
        override fun run() {
            refreshUi()
            if (scanning) handler.postDelayed(this, 500)
        }
    }

    /**
     * Turns each advertisement into maps for Trackers.detect and drops anything it does not
     * recognise; recognised hits are merged into live under its lock.
     */
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, res: ScanResult) {
            // Advertisements without a scan record are ignored.
            val rec = res.scanRecord ?: return
            val mfg = HashMap<Int, ByteArray>()
            rec.manufacturerSpecificData?.let { sd ->
                for (i in 0 until sd.size()) mfg[sd.keyAt(i)] = sd.valueAt(i)
            }
            val svc = HashMap<String, ByteArray>()
            rec.serviceData?.let { m ->
                for ((u, b) in m) svc[u.uuid.toString().lowercase()] = b
            }
            val uuids = rec.serviceUuids?.map { it.uuid.toString().lowercase() }?.toSet() ?: emptySet()
            val hit = Trackers.detect(mfg, svc, uuids) ?: return
            // Reading the address can throw SecurityException; every such device is then stored
            // under the one "unknown" key.
            val addr = try { res.device?.address ?: "unknown" } catch (_: SecurityException) { "unknown" }
            val rssi = res.rssi
            val now = System.currentTimeMillis()
            // One entry per address: latest RSSI, smoothed RSSI and peak.
            synchronized(live) {
                val cur = live[addr]
                if (cur == null) {
                    live[addr] = LiveHit(addr, hit.family, rssi, rssi.toFloat(), rssi, now)
                } else {
                    cur.rssi = rssi
                    // Example: smoothed -70 and a new -60 give -70*0.55 + -60*0.45 = -65.5.
                    cur.smoothed = cur.smoothed * 0.55f + rssi * 0.45f
                    if (rssi > cur.peak) cur.peak = rssi
                    cur.lastSeen = now
                }
            }
        }
    }

    /**
     * Called on rescan, on a switch of tracker kind and on any lock change; heading smoothing and
     * the declination offset are kept because they describe the phone, not the walk.
     */
    private fun resetWalk() {
        // Restart the walk model; the compass heading is kept.
        samples.clear(); trend.clear()
        posX = 0f; posY = 0f; steps = 0
        haveOrigin = false   // re-anchor on the next GPS fix
        // Clearing the target hides the arrow until recordSample infers a new one.
        targetX = null; targetY = null; targetNear = false
        // The guard lets this run before onCreate has built the arrow view.
        if (::arrowView.isInitialized) arrowView.setAngle(null, false)
    }

    /**
     * Inferred strongest spot in walk-model metres; null until recordSample has enough spread of
     * samples.
     */
    private var targetX: Float? = null
    private var targetY: Float? = null
    /**
     * True when the current smoothed signal is at least NEAR_DBM; the arrow view then draws the
     * green circle.
     */
    private var targetNear = false

    // Arrow only when a target spot is known and more than MIN_ARROW_M away;
    // at the target the green circle shows instead.
    private fun updateArrow() {
        val h = heading()
        val tx = targetX; val ty = targetY
        // Passes targetNear through so the view draws the green circle when near and the idle ring
        // otherwise.
        if (h == null || tx == null || ty == null || targetNear) { arrowView.setAngle(null, targetNear); return }
        val d = Math.hypot((tx - posX).toDouble(), (ty - posY).toDouble()).toFloat()
        if (d < MIN_ARROW_M) { arrowView.setAngle(null, false); return }   // already there
        arrowView.setAngle(Math.atan2((tx - posX).toDouble(), (ty - posY).toDouble()).toFloat() - h, false)
    }

    // Collect a position-tagged sample, and infer WHERE the signal is (in field
    // coords) once the walk is informative: the weighted centre of the samples
    // within 8 dB of the peak, favouring the strongest.
    private fun recordSample(smoothed: Float, now: Long) {
        // Without a compass no sample is stored and no target is inferred, so the arrow never
        // appears.
        if (!haveCompass) return
        val last = samples.lastOrNull()
        // Keeps samples at least 400 ms apart; with refreshUi every 500 ms this usually adds one
        // per tick.
        if (last == null || now - last.at >= 400) {
            samples.add(Sample(posX, posY, smoothed, now))
            if (samples.size > 400) samples.removeAt(0)
        }
        // The target is cleared before each inference so an early return leaves no stale arrow.
        targetX = null; targetY = null; targetNear = false
        // At least six samples, about three seconds of fresh signal, before any inference.
        if (samples.size < 6) return
        val peak = samples.maxOf { it.rssi }
        val floor = samples.minOf { it.rssi }
        var maxDist = 0f
        // Largest distance between any two samples; with 400 samples this compares 160,000 pairs
        // on each call.
        for (p in samples) for (q in samples)
            maxDist = maxOf(maxDist, Math.hypot((p.x - q.x).toDouble(), (p.y - q.y).toDouble()).toFloat())
        // Needs at least 2 m of spread and at least 3 dB between weakest and strongest before a
        // target is trusted.
        if (maxDist < 2f || peak - floor < 3f) return   // not moved enough / no gradient yet
        val band = samples.filter { peak - it.rssi <= 8f }
        var wsum = 0f; var ux = 0f; var uy = 0f
        for (s in band) {
            // Weight 10^((rssi - peak)/6): the peak sample weighs 1, one 6 dB down weighs 0.1, and
            // one 8 dB down about 0.046. The peak is always in the band, so wsum is never zero.
            val w = Math.pow(10.0, ((s.rssi - peak) / 6f).toDouble()).toFloat()
            wsum += w; ux += s.x * w; uy += s.y * w
        }
        targetX = ux / wsum; targetY = uy / wsum
        // Uses the current smoothed value, not the peak, so nearness follows where the phone is
        // now.
        targetNear = smoothed >= NEAR_DBM   // absolutely strong => physically very close
    }

    // Last ~6s of smoothed RSSI -> is it getting stronger or weaker.
    private fun trendLine(now: Long, smoothed: Float): Pair<String, Int> {
        trend.add(now to smoothed)
        while (trend.isNotEmpty() && now - trend.first().first > 6000) trend.removeAt(0)
        val oldest = trend.first()
        if (now - oldest.first < 2500) return "Measuring..." to th.textDim
        val delta = smoothed - oldest.second
        return when {
            delta >= 2.5f -> "Getting CLOSER" to Color.rgb(0, 230, 118)
            delta <= -2.5f -> "Getting FURTHER" to Color.rgb(255, 112, 67)
            else -> "Holding steady" to th.textDim
        }
    }

    // -100..-35 dBm mapped onto the bar, never below 8%.
    private fun rssiToFraction(rssi: Float): Float {
        // Example: -100 gives 0, raised to 0.08; -35 gives 1; -60 gives 40/65, about 0.62.
        return ((100f + rssi) / 65f).coerceIn(0.08f, 1f)
    }

    // Unit-free words and colour for a bar fraction.
    private fun proximityLabel(frac: Float): Pair<String, Int> = when {
        frac >= 0.80f -> "VERY CLOSE!" to Color.rgb(0, 230, 118)
        frac >= 0.60f -> "CLOSE" to Color.rgb(118, 255, 3)
        frac >= 0.40f -> "MEDIUM RANGE" to Color.rgb(255, 193, 7)
        frac >= 0.22f -> "FAR" to Color.rgb(255, 112, 67)
        else -> "VERY FAR" to Color.rgb(229, 57, 53)
    }

    /**
     * Main refresh, run by uiTick and after user actions: chooses the focus, updates the walk
     * model and all readouts, then rebuilds the list.
     */
    private fun refreshUi() {
        val now = System.currentTimeMillis()
        val hits = synchronized(live) {
            // Hits from the last 15 s, strongest smoothed first, collected into a new list while
            // holding the lock.
            live.values.filter { now - it.lastSeen < 15_000 }.sortedWith(SMOOTHED_DESCENDING)
        }

        // Which tracker to display + aim at: the locked address if present in
        // the live set; else the target family; else the strongest.
        val focus = when {
            // If the locked address is not heard, the first hit of the same family takes over, so
            // following continues when a tracker changes address.
            targetAddr != null -> hits.firstOrNull { it.addr.equals(targetAddr, ignoreCase = true) }
                ?: targetFamily?.let { f -> hits.firstOrNull { it.family == f } }
            targetFamily != null -> hits.firstOrNull { it.family == targetFamily }
            else -> hits.firstOrNull()
        }

        // Pass progress: one pass = 10s; full while the focus was heard in
        // the last 6s.
        val elapsed = now - sweepStartedAt
        // Passes are 1-based: 23 s after the sweep began is pass 3.
        val pass = (elapsed / 10_000L).toInt() + 1
        // Example: at 23,400 ms elapsed, 3,400 / 100 gives 34%; a focus heard within 6 s shows the
        // bar full instead.
        passBar.progress = if (focus != null && now - focus.lastSeen <= 6000) 100
            else ((elapsed % 10_000L) / 100).toInt()

        // Three states: heard within 6 s gets a full update, heard 6 to 15 s ago shows SIGNAL
        // LOST, and no focus shows the not-seen state.
        if (focus != null && now - focus.lastSeen <= 6000) {
            // A switch to a different kind resets the walk and the peak. The same kind at a
            // new address keeps following and is only logged.
            if (lastFocusFamily != null && lastFocusFamily != focus.family) {
                resetWalk(); peakRssi = null
                ZoeLog.log(this, "tracker", "locator now following a different kind: " +
                    "$lastFocusFamily to ${focus.family}")
            } else if (lastFocusAddr != null && !lastFocusAddr.equals(focus.addr, ignoreCase = true)) {
                addrChangedAt = now
                val acc = if (gpsGood()) "+/- ${gpsAcc.toInt()} m" else "weak"
                ZoeLog.log(this, "tracker", "same kind (${focus.family}), new Bluetooth " +
                    "address ${lastFocusAddr} to ${focus.addr}, still following; phone at " +
                    "${posX.toInt()},${posY.toInt()} m, GPS $acc")
            }
            // Updated after both comparisons so the next tick compares against this one.
            lastFocusFamily = focus.family
            lastFocusAddr = focus.addr
            // Within 2.5 s shows the dBm value; older shows "quiet".
            lastSignal = if (now - focus.lastSeen < 2500) "${focus.family} ${focus.smoothed.toInt()} dBm"
                         else "${focus.family} quiet"
            // Readings between 2.5 and 6 s old would tag a stale value with the current position,
            // so they add neither samples nor trend.
            if (now - focus.lastSeen < 2500) {   // warm from FRESH packets only
                recordSample(focus.smoothed, now)
                val (tLabel, tColor) = trendLine(now, focus.smoothed)
                trendText.text = tLabel
                trendText.setTextColor(tColor)
            }
            val tx = targetX; val ty = targetY
            val pos = if (gpsGood()) " Position: GPS (about ${gpsAcc.toInt()} m) plus steps."
                      else " Position: steps and compass (no accurate GPS here)."
            // Checked in order: no compass, at the strongest spot, strongest spot under
            // MIN_ARROW_M away, a target further off, or not enough walking yet.
            arrowText.text = when {
                !haveCompass -> "No compass on this phone, so no arrow. Use the bar."
                targetNear -> "You are at the strongest spot so far. Look close by: " +
                    "drawers, shelves, behind and under things. " +
                    "If the bar is not near full, walk on, it may be elsewhere." + pos
                tx != null && ty != null && Math.hypot((tx - posX).toDouble(),
                    (ty - posY).toDouble()).toFloat() < MIN_ARROW_M ->
                    "The signal is not stronger anywhere you have walked yet. " +
                    "Walk to a new spot: along a wall, into another room." + pos
                tx != null && ty != null -> {
                    val d = Math.hypot((tx - posX).toDouble(), (ty - posY).toDouble()).toFloat()
                    // One decimal under 10 m, whole metres above: 3.46 shows as "3.5", 14.6 as
                    // "15".
                    val dtxt = if (d < 10f) String.format("%.1f", d) else String.format("%.0f", d)
                    "Strongest spot so far is about $dtxt m that way. " +
                    "A rough guide: walls bend the signal. Keep walking and it sharpens." + pos
                }
                else -> "Walk a few steps in any direction so zoe can learn " +
                    "which way the signal gets stronger. Steps counted: $steps." + pos
            }
            // Redraws the arrow here as well, so a new target shows without waiting for a compass
            // event.
            updateArrow()
            val frac = rssiToFraction(focus.smoothed)
            val (label, pColor) = proximityLabel(frac)
            signalBar.setLevel(frac)
            proximityText.text = label
            proximityText.setTextColor(pColor)
            // Whole seconds since the last packet; 0 shows as "live now".
            val age = ((now - focus.lastSeen) / 1000).coerceAtLeast(0)
            // A name stored for this address and family, when one exists, is shown ahead of the
            // family.
            val mine = ZoeNames.getForTracker(this, focus.addr, focus.family)
            val who = if (mine != null) "$mine (${focus.family})" else focus.family
            statusText.text = "LOCKED ON: $who (${focus.addr})"
            dbmText.text = "Signal: ${focus.rssi} dBm · ${(frac * 100).toInt()}% strength · " +
                if (age == 0L) "live now" else "${age}s ago"
            val pk = peakRssi
            // peakRssi tracks the focus's raw RSSI and is set just above, so it is non-null when
            // read on the next line.
            if (pk == null || focus.rssi > pk) peakRssi = focus.rssi
            peakText.text = "Strongest seen: ${(rssiToFraction(peakRssi!!.toFloat()) * 100).toInt()}% " +
                            "($peakRssi dBm)"
        } else if (focus != null) {
            // Focused device not heard in the last 6s.
            val age = (now - focus.lastSeen) / 1000
            // Keeps the last label and arrow but empties the bar while the focus is quiet.
            signalBar.setLevel(0f)
            proximityText.text = "SIGNAL LOST"
            proximityText.setTextColor(th.amber)
            statusText.text = "${focus.family} went quiet (${age}s ago) — step back toward your last spot."
        } else {
            signalBar.setLevel(0f)
            proximityText.text = "NOT SEEN YET"
            proximityText.setTextColor(th.textDim)
            trendText.text = ""
            lastSignal = "none"
            arrowView.setAngle(null, false)
            // The first 1.5 s still reads as starting up, before the listening message takes over.
            statusText.text = if (elapsed < 1500) "Starting the Bluetooth scanner..."
                else "Listening for trackers. Pass $pass, nothing heard yet " +
                     "(${elapsed / 1000} s). It listens again by itself."
            dbmText.text = "Walk slowly. Bar turns red when heard, then fills to green as you get closer."
        }

        listBox.removeAllViews()
        // The show-all button appears only while a family is targeted.
        if (targetFamily != null) {
            listBox.addView(TextView(this).apply {
                text = "SHOW ALL NEARBY TRACKERS"
                textSize = 13f; gravity = android.view.Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD); setTextColor(th.text)
                background = GradientDrawable().apply {
                    setColor(th.panelFill); cornerRadius = dp(8).toFloat()
                    setStroke(dp(1), th.panelStroke)
                }
                setPadding(dp(12), dp(10), dp(12), dp(10)); isClickable = true
                setOnClickListener {
                    // Drops both locks and the peak and resets the walk; the next focus is the
                    // strongest hit.
                    targetFamily = null; targetAddr = null; peakRssi = null; resetWalk(); titleText.text = "TRACKER LOCATOR"
                    refreshUi()
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
        if (hits.isNotEmpty()) {
            listBox.addView(TextView(this).apply {
                text = "LIVE TRACKERS HEARD (${hits.size}) — tap one to lock on"
                textSize = 12f; setTextColor(th.textDim)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(4), 0, dp(6))
            })
            // Rows follow the strongest-first order of hits.
            for (h in hits) {
                val frac = rssiToFraction(h.smoothed)
                val (label, hColor) = proximityLabel(frac)
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    // The focused device's row gets a 2 dp outline in its proximity colour.
                    val isTarget = h.addr == focus?.addr
                    background = GradientDrawable().apply {
                        setColor(th.panelFill); cornerRadius = dp(10).toFloat()
                        setStroke(dp(if (isTarget) 2 else 1), if (isTarget) hColor else th.panelStroke)
                    }
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    isClickable = true
                    setOnClickListener {
                        // Locks family and address and seeds peakRssi from what this device has
                        // already reached.
                        targetFamily = h.family; targetAddr = h.addr; peakRssi = h.peak
                        resetWalk()
                        titleText.text = "FIND: ${h.family.uppercase()}"
                        refreshUi()
                    }
                }
                val mine = ZoeNames.getForTracker(this, h.addr, h.family)
                val whoL = if (mine != null) "$mine (${h.family})" else h.family
                row.addView(TextView(this).apply {
                    text = "$whoL   ·   $label (${(frac * 100).toInt()}%)"
                    textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(hColor)
                })
                row.addView(TextView(this).apply {
                    text = "${h.addr} · ${h.rssi} dBm · ${(now - h.lastSeen) / 1000}s ago"
                    textSize = 12f; setTextColor(th.textDim)
                })
                listBox.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
        }
    }

    // Sensors plus the raw-GPS position anchor: each accurate fix pulls the
    // step-counted position toward it.
    private fun startSensors() {
        val sm = getSystemService(SensorManager::class.java) ?: return
        sensors = sm
        val rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        rv?.let { sm.registerListener(sensorCb, it, SensorManager.SENSOR_DELAY_GAME) }
        acc?.let { sm.registerListener(sensorCb, it, SensorManager.SENSOR_DELAY_GAME) }
        ZoeLog.log(this, "tracker", "locator sensors: compass ${rv != null}, motion ${acc != null}")
        startLocation()
    }
    /**
     * Also stops GPS; unregister errors are swallowed so stopSweep always finishes.
     */
    private fun stopSensors() { try { sensors?.unregisterListener(sensorCb) } catch (_: Throwable) {}; gps?.stop() }

    /**
     * GpsFeed is created once; a walk is opened only when GPS starts and none is open, so without
     * GPS walkId stays 0 and no trail is recorded.
     */
    private fun startLocation() {
        if (gps == null) gps = GpsFeed(this) { onFix(it) }
        val ok = gps!!.start()
        if (ok && walkId == 0L) walkId = ScanTrail.walkStart(this, "tracker")
        ZoeLog.log(this, "tracker", "locator GPS ${if (ok) "on" else "not available (permission or Location off)"}, walk $walkId")
    }

    /**
     * In order: record accuracy and time, calibrate the heading, log a trail point, then anchor or
     * blend the position.
     */
    private fun onFix(l: Location) {
        gpsAcc = if (l.hasAccuracy()) l.accuracy else 999f
        lastFixAt = System.currentTimeMillis()
        calibrateHeading(l)
        // Every fix is logged, including inaccurate ones, before the accuracy check below; none
        // are logged after FOUND IT.
        if (walkId != 0L && !foundIt) ScanTrail.walkPoint(
            this, walkId, "tracker", l.latitude, l.longitude, gpsAcc,
            lastSignal,
            "az=${azimuth?.let { Math.toDegrees(it.toDouble()).toInt() }} " +
                "off=${Math.toDegrees(Math.atan2(offS.toDouble(), offC.toDouble())).toInt()} " +
                "steps=$steps pos=${posX.toInt()},${posY.toInt()}" +
                (targetX?.let { tx -> targetY?.let { ty -> heading()?.let {
                    h -> " tgt=${tx.toInt()},${ty.toInt()} arrow=" +
                        "${Math.toDegrees((Math.atan2((tx - posX).toDouble(),
                            (ty - posY).toDouble()).toFloat() - h).toDouble()).toInt()}"
                } } } ?: " tgt=none")
        )
        // The first fix after a reset anchors whatever its accuracy: its latitude and longitude
        // are tied to the current walk position, and it is not blended.
        if (!haveOrigin) {
            originLat = l.latitude; originLon = l.longitude
            originOffX = posX; originOffY = posY; haveOrigin = true; return
        }
        // Fixes worse than 12 m do not move the position.
        if (gpsAcc > 12f) return                       // ignore bad fixes
        // Flat-earth conversion: metres per degree are 111320 times cos(latitude) east-west and
        // 110574 north-south. Example: 0.00001 degrees of longitude at the equator is about 1.1 m
        // in +x.
        val gx = originOffX + ((l.longitude - originLon) * 111320.0 * Math.cos(Math.toRadians(originLat))).toFloat()
        val gy = originOffY + ((l.latitude - originLat) * 110574.0).toFloat()
        // Accuracy of 5 m or better pulls 90% toward GPS, otherwise 60%. Example: walk x 0 and GPS
        // x 10 give 9 or 6.
        val w = if (gpsAcc <= 5f) 0.9f else 0.6f       // trust-weighted blend
        posX = posX * (1 - w) + gx * w
        posY = posY * (1 - w) + gy * w
    }

    // Corrected heading used by both the arrow and the walk model.
    private fun heading(): Float? {
        val az = azimuth ?: return null
        return az + Math.atan2(offS.toDouble(), offC.toDouble()).toFloat()
    }

    // Seed the heading offset from the magnetic declination at the first fix,
    // then refine it from the GPS bearing while walking.
    private fun calibrateHeading(l: Location) {
        val az = azimuth ?: return
        if (!offInit) {
            try {
                // GeomagneticField gives declination in degrees, positive east, and adding it to a
                // magnetic azimuth gives a true one.
                val dec = android.hardware.GeomagneticField(
                    l.latitude.toFloat(), l.longitude.toFloat(),
                    l.altitude.toFloat(), System.currentTimeMillis()).declination
                offS = Math.sin(Math.toRadians(dec.toDouble())).toFloat()
                offC = Math.cos(Math.toRadians(dec.toDouble())).toFloat()
                ZoeLog.log(this, "tracker", "compass starts with magnetic declination " +
                    "${"%.1f".format(dec)} degrees")
            } catch (t: Throwable) { offS = 0f; offC = 1f }   // never block the arrow
            offInit = true
        }
        // Refine only while actually walking (speed >= 0.9 m/s, about 2 mph).
        if (l.hasBearing() && l.speed >= 0.9f) {
            val pathRad = Math.toRadians(l.bearing.toDouble()).toFloat()
            val derr = pathRad - az                      // compass off + drift
            offS = offS * 0.85f + Math.sin(derr.toDouble()).toFloat() * 0.15f
            offC = offC * 0.85f + Math.cos(derr.toDouble()).toFloat() * 0.15f
        }
    }

    /**
     * True only for a fix under 4 s old with an accuracy of 12 m or better; used for the position
     * text and the address-change log.
     */
    private fun gpsGood(): Boolean =
        System.currentTimeMillis() - lastFixAt < 4000 && gpsAcc <= 12f

    /**
     * Ends an open walk as not found unless FOUND IT already ended it, then releases scanner,
     * sensors, GPS and the tick.
     */
    override fun onDestroy() {
        // Leaving without FOUND IT ends the walk as not found.
        if (walkId != 0L && !foundIt) ScanTrail.walkEnd(this, walkId, "tracker", false)
        stopSweep()
        super.onDestroy()
    }

    // Strength bar: dark outline bar that FILLS from 0 -> 100% as the
    // target signal rises. Color runs red (weak) -> amber -> green (strong).
    // Empty when nothing is being heard.
    private class SignalBarView(ctx: Context) : View(ctx) {
        private var level = 0f   // 0..1
        private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(12, 12, 14) }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(120, 140, 160); style = Paint.Style.STROKE; strokeWidth = 3f
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()

        fun setLevel(f: Float) {
            val v = f.coerceIn(0f, 1f)
            // Redraws only when the clamped level changes.
            if (v != level) { level = v; invalidate() }
        }

        /**
         * Two linear ramps: 0 gives (229,57,53), 0.5 gives (255,193,7) and 1 gives (0,230,118),
         * the same red, amber and green as the proximity labels.
         */
        private fun colorFor(f: Float): Int = if (f < 0.5f) {
            val t = f / 0.5f   // red -> amber
            Color.rgb((229 + 26 * t).toInt(), (57 + 136 * t).toInt(), (53 + (-46) * t).toInt())
        } else {
            val t = (f - 0.5f) / 0.5f   // amber -> green
            Color.rgb((255 + (-255) * t).toInt(), (193 + 37 * t).toInt(), (7 + 111 * t).toInt())
        }

        /**
         * Draws background, then fill, then the outline last so the stroke sits over the fill's
         * edge.
         */
        override fun onDraw(canvas: Canvas) {
            val r = height * 0.25f
            rect.set(2f, 2f, width - 2f, height - 2f)   // outlined frame
            canvas.drawRoundRect(rect, r, r, bg)
            // Nothing below 1% is filled, so level 0 leaves the bar empty.
            if (level > 0.01f) {
                fill.color = colorFor(level)
                // The fill is never narrower than 1.4 corner radii, so its rounded ends keep their
                // shape; with rssiToFraction's 8% floor any heard signal shows some colour.
                val w = ((width - 4f) * level).coerceAtLeast(r * 1.4f)
                rect.set(2f, 2f, 2f + w, height - 2f)
                canvas.drawRoundRect(rect, r, r, fill)
            }
            rect.set(2f, 2f, width - 2f, height - 2f)
            canvas.drawRoundRect(rect, r, r, stroke)
        }
    }

    private class ArrowView(ctx: Context) : View(ctx) {
        private var ang: Float? = null   // radians off straight-ahead; null = no signal
        private var near = false         // inside inferred signal zone: you're THERE
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        /**
         * Redraws only when the angle or near flag changes; any tiny heading change counts as a
         * change.
         */
        fun setAngle(rad: Float?, nearNow: Boolean) {
            if (rad != ang || nearNow != near) { ang = rad; near = nearNow; invalidate() }
        }
        /**
         * Near takes precedence over any angle; with no angle the idle ring is drawn.
         */
        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // Radius is half the shorter side minus 6 px, so the shape stays inside the view.
            val r = minOf(width, height) / 2f - 6f
            val a = ang
            if (near) {   // green locked-on circle
                p.style = Paint.Style.FILL
                p.color = Color.rgb(0, 230, 118)
                canvas.drawCircle(cx, cy, r * 0.6f, p)
                return
            }
            if (a == null) {   // idle ring
                p.style = Paint.Style.STROKE; p.strokeWidth = 5f
                p.color = Color.rgb(120, 140, 160)
                canvas.drawCircle(cx, cy, r * 0.6f, p)
                return
            }
            // Canvas rotation is clockwise for positive degrees, matching bearings measured
            // clockwise from +y, so a target to the right turns the arrow right.
            canvas.save(); canvas.rotate(Math.toDegrees(a.toDouble()).toFloat(), cx, cy)
            // Arrow polygon (pointing up = forward).
            path.reset()
            // Tip at the top edge, head wings 0.55 r out at 0.15 r below centre, and a shaft 0.4 r
            // wide reaching 0.8 r below centre.
            path.moveTo(cx, cy - r)               // tip
            path.lineTo(cx + r * 0.55f, cy + r * 0.15f)
            path.lineTo(cx + r * 0.20f, cy + r * 0.15f)
            path.lineTo(cx + r * 0.20f, cy + r * 0.80f)
            path.lineTo(cx - r * 0.20f, cy + r * 0.80f)
            path.lineTo(cx - r * 0.20f, cy + r * 0.15f)
            path.lineTo(cx - r * 0.55f, cy + r * 0.15f)
            path.close()
            p.style = Paint.Style.FILL; p.color = Color.rgb(76, 141, 255)
            canvas.drawPath(path, p)
            // White outline over the blue fill.
            p.style = Paint.Style.STROKE; p.strokeWidth = 3f; p.color = Color.WHITE
            canvas.drawPath(path, p)
            // Undoes the rotation so the next draw starts unrotated.
            canvas.restore()
        }
    }
}
