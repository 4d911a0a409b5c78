/*
 * Runs a timed Bluetooth sweep that combines low-energy advertisement scanning with classic
 * discovery, then turns each device heard into a Finding. Both sources feed one Seen record per
 * address through scanGet, so a device heard both ways is merged into one record. Because LE
 * callbacks and the broadcast receiver may run on other threads, the map and each record are
 * locked separately. After the wait, the finally block stops both scans and unregisters the
 * receiver before classify reads the records. Problems are appended to the shared errors list
 * instead of being thrown.
 */
package com.zenvilix.zoe

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlinx.coroutines.delay

/**
 * errors belongs to the caller; scan, the callbacks and safeName only ever append to it.
 */
class BtScanner(private val ctx: Context, private val errors: MutableList<String>) {

    /**
     * Holds everything heard about one address, merged across packets under its own lock: the via
     * flags only switch on, rssi only rises, and name and class take the latest non-blank value.
     */
    private class Seen(val address: String) {
        var deviceName: String? = null
        var btClass: BluetoothClass? = null
        var viaLe = false
        var viaClassic = false
        /**
         * -127 means no reading; only readings in -126..20 replace it, and classify treats
         * anything at or below -127 as no signal.
         */
        var rssi = -127
        /**
         * Sorted sets make repeated IDs from many packets collapse into one entry and keep the
         * details lines in a stable order.
         */
        val makerIds = sortedSetOf<Int>()
        val serviceUuids = sortedSetOf<String>()
        // BLE ad payloads, kept as raw bytes so Trackers can match their
        // manufacturer data / service data.
        val mfgData = HashMap<Int, ByteArray>()
        /**
         * Keys are stored lowercased, matching the lowercased service UUID set that classify
         * passes to Trackers.
         */
        val svcData = HashMap<String, ByteArray>()
        /**
         * Latest value Guess.appearance parsed from a raw record; a packet that yields null keeps
         * the earlier value.
         */
        var appearance: Int? = null
    }

    // getName() can throw SecurityException if BLUETOOTH_CONNECT isn't granted;
    // a refusal becomes an error string, never a crash.
    private fun safeName(d: BluetoothDevice): String? = try {
        d.name
    } catch (e: SecurityException) {
        // Noted once, not once per device.
        "Bluetooth name read refused: ${e.message}".let { if (it !in errors) errors.add(it) }
        null
    }

    /**
     * Suspends for about durationMs (12 s by default). If there is no adapter, or it is off, it
     * records one error and returns an empty list without scanning.
     */
    suspend fun scan(durationMs: Long = 12_000): List<Finding> {
        val mgr = ctx.getSystemService(BluetoothManager::class.java)
        val adapter = mgr?.adapter
        if (adapter == null) {
            errors.add("Bluetooth: this phone reports no adapter")
            return emptyList()
        }
        if (!adapter.isEnabled) {
            errors.add("Bluetooth is OFF: Bluetooth sweep skipped. Turn it on and scan again.")
            return emptyList()
        }

        val seen = HashMap<String, Seen>()
        // getOrPut runs under the map lock, so two threads seeing a new address at once share one
        // Seen. Fields of that record are then guarded by the record's own lock.
        fun scanGet(a: String) = synchronized(seen) { seen.getOrPut(a) { Seen(a) } }

        val leCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, r: ScanResult) = record(r)
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                for (r in results) record(r)
            }
            // Only logged: the sweep still waits its full duration and classic discovery can still
            // fill the map.
            override fun onScanFailed(errorCode: Int) {
                errors.add("Bluetooth LE scan failed, code $errorCode")
            }
            private fun record(r: ScanResult) {
                val s = scanGet(r.device.address)
                synchronized(s) {
                    s.viaLe = true
                    // Keeps the strongest in-range reading. For example, -80, -65 and then -90
                    // leave -65, while out-of-range values are ignored.
                    if (r.rssi in -126..20 && r.rssi > s.rssi) s.rssi = r.rssi
                    s.appearance = Guess.appearance(r.scanRecord?.bytes) ?: s.appearance
                    // A name from the advertisement is preferred over the device's own name, and a
                    // blank result never erases a name learned earlier.
                    val name = r.scanRecord?.deviceName ?: safeName(r.device)
                    if (!name.isNullOrBlank()) s.deviceName = name
                    r.scanRecord?.manufacturerSpecificData?.let { md ->
                        for (i in 0 until md.size()) {
                            s.makerIds.add(md.keyAt(i))
                            // The maker ID is kept even when its payload is null; a later packet
                            // with the same ID replaces the stored bytes.
                            md.valueAt(i)?.let { s.mfgData[md.keyAt(i)] = it }
                        }
                    }
                    r.scanRecord?.serviceData?.forEach { (puuid, bytes) ->
                        if (bytes != null) s.svcData[puuid.uuid.toString().lowercase()] = bytes
                    }
                    // Stored in the case given here; classify lowercases them only for the
                    // Trackers lookup.
                    r.scanRecord?.serviceUuids?.forEach { s.serviceUuids.add(it.uuid.toString()) }
                }
            }
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val d = IntentCompat.getParcelableExtra(i,
                            BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                        // Short.MIN_VALUE (-32768) stands in when RSSI is absent; it falls outside
                        // -126..20, so it never changes the stored value.
                        val rssi = i.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                        val clazz = IntentCompat.getParcelableExtra(i,
                            BluetoothDevice.EXTRA_CLASS, BluetoothClass::class.java)
                        val cname = i.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: safeName(d)
                        val s = scanGet(d.address)
                        synchronized(s) {
                            s.viaClassic = true
                            if (rssi in -126..20 && rssi > s.rssi) s.rssi = rssi
                            if (!cname.isNullOrBlank()) s.deviceName = cname
                            if (clazz != null) s.btClass = clazz
                        }
                    }
                }
            }
        }
        // Registered before discovery starts, so results arriving right after startDiscovery are
        // not lost.
        ContextCompat.registerReceiver(ctx, receiver,
            IntentFilter(BluetoothDevice.ACTION_FOUND), ContextCompat.RECEIVER_EXPORTED)

        val le: BluetoothLeScanner? = adapter.bluetoothLeScanner
        // Each start sits in its own try, so an LE failure does not stop classic discovery. The
        // outer finally runs cleanup even if delay is cancelled.
        try {
            try {
                if (le != null) {
                    le.startScan(null, ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback)
                } else errors.add("Bluetooth LE scanner unavailable")
            } catch (e: Exception) {
                errors.add("Bluetooth LE scan could not start: $e")
            }
            try {
                if (!adapter.startDiscovery()) {
                    errors.add("Classic Bluetooth discovery refused to start")
                }
            } catch (e: Exception) {
                errors.add("Classic Bluetooth discovery could not start: $e")
            }
            // If the coroutine is cancelled here, the finally block still stops both scans and the
            // exception propagates, so classify never runs.
            delay(durationMs)
        } finally {
            // Each stop step is isolated, so a failure in one cannot skip the receiver unregister
            // that follows.
            try { if (le != null) le.stopScan(leCallback) } catch (e: Exception) {
                errors.add("Bluetooth LE stop: $e")
            }
            try { adapter.cancelDiscovery() } catch (e: Exception) {
                errors.add("Classic discovery stop: $e")
            }
            try { ctx.unregisterReceiver(receiver) } catch (e: Exception) {
                errors.add("Bluetooth receiver unregister: $e")
            }
        }

        // Copies the records under the map lock, then classifies outside it.
        return synchronized(seen) { seen.values.toList() }.map { classify(it) }
    }

    /** The dedicated tracker listen: a 10 s scan that keeps only the trackers. */
    suspend fun scanTrackers(): List<Finding> =
        scan(10_000).filter { it.category == Category.TRACKER }

    /**
     * Returns early with a tracker Finding when Trackers.detect matches; otherwise it gathers
     * category hits and reasons from class, maker IDs and name, then keeps the best-ranked
     * category.
     */
    private fun classify(s: Seen): Finding {
        // Tracker identity is evaluated on the bytes, before any
        // classic/audio reasoning.
        val tr = Trackers.detect(s.mfgData, s.svcData, s.serviceUuids.mapTo(HashSet()) { it.lowercase() })
        // Tracker findings carry only address, signal and the away flag; maker, service and class
        // lines are left out.
        if (tr != null) {
            val details = buildList {
                add("Address ${s.address}")
                add(if (s.rssi > -127)
                    "Signal ${s.rssi} dBm (closer to 0 = nearer)" else "Signal: no reading")
                // A null away means the state is unknown, so no line is added.
                when (tr.away) {
                    true -> add("Away from its owner")
                    false -> add("Near its owner")
                    null -> {}
                }
            }
            return Finding(
                source = Source.BLUETOOTH,
                title = tr.family,
                category = Category.TRACKER,
                reasons = listOf(
                    "broadcasts the signal of a ${tr.family}: a small device that " +
                        "reports where it is. Yours, a family member's, or one " +
                        "travelling with you."
                ),
                details = details,
                rssi = if (s.rssi > -127) s.rssi else null
            )
        }

        val lowBits = ArrayList<String>()
        val cats = ArrayList<Category>()
        // Appends category and reason together, so one device can collect several hits, including
        // repeats such as MIC from both its class and its name.
        fun hit(c: Category, why: String) { cats.add(c); lowBits.add(why) }

        s.btClass?.let { bc ->
            when {
                // These are the camera and conferencing classes, then the microphone class.
                // They are tested before the AUDIO_VIDEO major class, which also contains them.
                bc.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA ||
                    bc.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER ||
                    bc.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING
                    -> hit(Category.CAMERA, "says it is a ${className(bc.deviceClass)}")
                bc.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> hit(Category.MIC, "says it is a microphone")
                // Reached only when no specific class above matched, so camera and microphone
                // classes keep their own category.
                bc.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ->
                    hit(Category.MIC, "audio device (${className(bc.deviceClass)}), may have a microphone")
                bc.majorDeviceClass == BluetoothClass.Device.Major.PHONE ->
                    hit(Category.OTHER, "a phone (can record, but listed separately)")
                bc.majorDeviceClass == BluetoothClass.Device.Major.COMPUTER ->
                    hit(Category.OTHER, "a computer (can record, but listed separately)")
            }
            // Checked outside the when, so a camera class that also sets Capture gets both CAMERA
            // and MIC hits.
            if (bc.hasService(BluetoothClass.Service.CAPTURE))
                hit(Category.MIC, "advertises the Capture service (camera / mic / scanner)")
        }

        // Each listed maker ID adds a fixed hit: 369 adds MIC, while 76 and 6 add OTHER.
        if (369 in s.makerIds) hit(Category.MIC, "Amazon device (Echo family has microphones)")
        if (76 in s.makerIds) hit(Category.OTHER, "Apple device (iPhone, Watch, AirPods, AirTag)")
        if (6 in s.makerIds) hit(Category.OTHER, "Microsoft: usually a Windows PC")

        val nm = s.deviceName.orEmpty()
        Classifier.cameraHit(nm)?.let { hit(Category.CAMERA, "name contains \"$it\"") }
        Classifier.micHit(nm)?.let { hit(Category.MIC, "name contains \"$it\"") }

        // the lowest-ranked hit wins; OTHER and UNKNOWN rank last
        val category = cats.minByOrNull { when (it) {
            Category.OTHER -> 3; Category.UNKNOWN -> 4
            else -> it.ordinal
        } } ?: Category.UNKNOWN

        // Guess.line receives advertised UUIDs together with service-data keys, and its line is
        // put first in reasons.
        val who = Guess.line(ctx, s.deviceName, s.address, s.viaClassic,
            s.btClass, s.appearance, s.makerIds, s.serviceUuids + s.svcData.keys, s.rssi)
        lowBits.add(0, who)

        val details = buildList {
            add("Address ${s.address}")
            add(if (s.rssi > -127)
                "Signal ${s.rssi} dBm (closer to 0 = nearer)" else "Signal: no reading")
            // At least one flag is always set, because every record is created by a callback that
            // sets one.
            add("Seen via " + listOfNotNull(
                if (s.viaLe) "low-energy" else null,
                if (s.viaClassic) "classic" else null).joinToString(" + "))
            if (s.makerIds.isNotEmpty()) {
                // Each ID shows a company name or "unlisted", plus four-digit hex; for example, 76
                // becomes "(0x004C)".
                add("Maker: " + s.makerIds.joinToString {
                    (Guess.company(ctx, it) ?: "unlisted") + " (0x%04X)".format(it) })
            }
            if (s.serviceUuids.isNotEmpty()) {
                // Shows the first four UUIDs; six UUIDs give four followed by " +2 more".
                add("Services: " + s.serviceUuids.take(4).joinToString() +
                    if (s.serviceUuids.size > 4) " +${s.serviceUuids.size - 4} more" else "")
            }
            s.btClass?.let { add("Device class: ${className(it.deviceClass)}") }
            s.appearance?.let { add("Device type it broadcasts: 0x%04X".format(it)) }
        }

        return Finding(
            source = Source.BLUETOOTH,
            title = s.deviceName ?: "(no name)",
            category = category,
            reasons = lowBits,
            details = details,
            rssi = if (s.rssi > -127) s.rssi else null
        )
    }

    /**
     * Maps known class codes to readable labels. Any other code falls back to unpadded lowercase
     * hex, so 260 gives "class 0x104".
     */
    private fun className(dc: Int) = when (dc) {
        BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> "microphone"
        BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> "loudspeaker"
        BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> "headphones"
        BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO -> "portable audio"
        BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> "car audio"
        BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO -> "hi-fi audio"
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA -> "video camera"
        BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER -> "camcorder"
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR -> "video monitor"
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER -> "TV / display with speaker"
        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING -> "video conferencing"
        BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> "headset"
        BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> "hands-free"
        else -> "class 0x" + dc.toString(16)
    }
}
