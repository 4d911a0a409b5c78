/*
 * The phone's surroundings on the Robolectric host (the host's part, not zoe's): reads a host file
 * (one fact a line, see the README) into Robolectric's shadows (Wi-Fi networks in the air,
 * Bluetooth devices and their adverts, installed apps, the network address, a location fix, the
 * battery, granted permissions, the stand-in Wireless debugging, added certificates, a VPN,
 * usage access and each app's traffic), and while the host's clock runs delivers the Bluetooth
 * devices to the scans that the app starts, reports the compass heading and each step of a walk,
 * and moves the GPS fix along.
 */
package standin.host

import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.InetAddresses
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.ScanResult as WifiScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.IInterface
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWifiInfo
import standin.WirelessDebugging

class Host(private val app: Application) {
    /** An LE device; [at] is where the host file places it: metres east and north of the first fix. */
    private class Le(val address: String, val rssi: Int, val adv: ByteArray, val at: Pair<Double, Double>?)
    private class Classic(val address: String, val rssi: Int, val name: String, val cls: Int)
    /** What an app sent and received, and when (the host's time), on Wi-Fi or mobile, in the background or not. */
    class Traffic(val pkg: String, val at: Long, val sent: Long, val received: Long, val wifi: Boolean, val background: Boolean)

    private val le = ArrayList<Le>()
    private val classic = ArrayList<Classic>()
    /** Each running LE scan and when (the host's clock) it last heard the devices around. */
    private val heard = HashMap<ScanCallback, Long>()
    /** The receivers of the discovery running now that have heard the classic devices. */
    private val discoveryServed = HashSet<BroadcastReceiver>()
    private var gps: Triple<Double, Double, Float>? = null
    /** The first fix of the host file: where the LE devices are placed from. */
    private var origin: Pair<Double, Double>? = null
    private val air = ArrayList<WifiScanResult>()
    private val wifiServed = HashSet<Any>()
    private var sinceFix = 0L
    private val apps = ArrayList<String>()
    private val certs = ArrayList<X509Certificate>()
    private var vpn = false
    /** The compass heading in degrees, the metres still to walk, the time since the last step. */
    private var heading = 0.0
    private var walkLeft = 0.0
    private var sinceStep = 0L
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
    private val motion = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
    /** Runs at every step of the host's clock (the start command's driver serves Android's services there). */
    var tick: () -> Unit = {}

    init { traffic.clear() }

    /** The phone is carried elsewhere: the surroundings become those of [text]; zoe's own data stays. */
    fun change(text: String, dir: File): Host {
        val pm = shadowOf(app.packageManager)
        apps.forEach { pm.deletePackage(it) }
        apps.clear(); le.clear(); classic.clear(); air.clear(); certs.clear(); traffic.clear()
        heard.clear(); discoveryServed.clear(); wifiServed.clear()
        origin = null; vpn = false
        return load(text, dir)
    }

    /** Reads [text], one fact a line ("key: value | value ..."); '#' starts a comment; files named are in [dir]. */
    fun load(text: String, dir: File = File("stubs")): Host {
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        val networks = ArrayList<WifiScanResult>()
        var cidr: String? = null
        var gateway: String? = null
        for (raw in text.lines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val key = line.substringBefore(':').trim().lowercase()
            val f = line.substringAfter(':').split('|').map { it.trim() }
            when (key) {
                "wifi" -> @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(f[0] == "on")
                "network" -> networks += WifiScanResult().apply {
                    @Suppress("DEPRECATION")
                    SSID = if (f[0] == "-") "" else f[0]; BSSID = f[1]; level = f[2].toInt()
                    frequency = f[3].toInt(); capabilities = f.getOrElse(4) { "" }
                }
                "joined" -> wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setBSSID(f[0]) })
                "bluetooth" -> shadowOf(adapter()).setEnabled(f[0] == "on")
                "le" -> le += Le(f[0], f[1].toInt(), hex(f[2]), f.getOrNull(3)?.takeIf { ',' in it }
                    ?.split(',')?.let { it[0].trim().toDouble() to it[1].trim().toDouble() })
                "classic" -> classic += Classic(f[0], f[1].toInt(), f[2], Integer.decode(f.getOrElse(3) { "0" }))
                "app" -> app(f)
                "address" -> cidr = f[0]
                "gateway" -> gateway = f[0]
                "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).apply {
                    setLocationEnabled(f[0] == "on")
                    setProviderEnabled(LocationManager.GPS_PROVIDER, f[0] == "on")
                }
                "fix" -> { if (origin == null) origin = f[0].toDouble() to f[1].toDouble(); fix(f[0].toDouble(), f[1].toDouble(), f[2].toFloat()) }
                "battery" -> app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, f[0].toInt()).putExtra(BatteryManager.EXTRA_SCALE, 100))
                "grant" -> shadowOf(app).grantPermissions(*f.flatMap { it.split(',') }.map { it.trim() }
                    .filter { it.isNotEmpty() }.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())
                "pairing" -> { WirelessDebugging.pairingPort = f[0].toInt(); WirelessDebugging.pairingCode = f[1] }
                "connect" -> WirelessDebugging.connectPort = f[0].toInt()
                "wireless-debugging" -> Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", if (f[0] == "on") 1 else 0)
                "cert" -> certs += File(dir, f[0]).inputStream().use {
                    CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
                }
                "vpn" -> vpn = f[0] == "on"
                "usage-access" -> shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), app.packageName, if (f[0] == "on") AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
                "traffic" -> traffic += Traffic(f[0], clock() - (f[1].toDouble() * 3_600_000).toLong(),
                    (f[2].toDouble() * 1_000_000).toLong(), (f[3].toDouble() * 1_000_000).toLong(), f[4] == "wifi", f[5] == "background")
            }
        }
        air += networks
        cidr?.let { address(it, gateway) }
        network()
        HostCaStore.register(certs)
        // The network statistics service is there (its answers come from ShadowNetworkStatsManager).
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, IInterface { null })
        return this
    }

    private fun adapter(): BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter

    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** package | label | installer | permissions (comma list) | flags (system, game, noicon) */
    private fun app(f: List<String>) {
        val pkg = f[0]
        val perms = f.getOrElse(3) { "" }.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { if ('.' in it) it else "android.permission.$it" }
        val flags = f.getOrElse(4) { "" }.split(',').map { it.trim() }
        val pm = shadowOf(app.packageManager)
        apps += pkg
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            firstInstallTime = clock() - 30L * 86_400_000
            requestedPermissions = perms.toTypedArray()
            requestedPermissionsFlags = IntArray(perms.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = f.getOrElse(1) { pkg }; enabled = true
                uid = uid(pkg)
                if ("system" in flags) this.flags = this.flags or ApplicationInfo.FLAG_SYSTEM
                if ("game" in flags) category = ApplicationInfo.CATEGORY_GAME
            }
        })
        f.getOrNull(2)?.takeIf { it.isNotEmpty() && it != "-" }?.let { pm.setInstallSourceInfo(pkg, it, it) }
        pm.setPackagesForUid(uid(pkg), pkg)
        if ("noicon" !in flags) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** The phone's address with its prefix, e.g. 127.0.0.1/24, on the active (Wi-Fi) network. */
    private fun address(cidr: String, gateway: String?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return
        val lp = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(cidr))
            gateway?.let { addRoute(RouteInfo(null as android.net.IpPrefix?, InetAddresses.parseNumericAddress(it), "wlan0")) }
        }
        shadowOf(cm).setLinkProperties(net, lp)
    }

    /** The active network is Wi-Fi, and a VPN too where the host file says so. */
    private fun network() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (vpn) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
    }

    private fun fix(lat: Double, lon: Double, acc: Float) {
        gps = Triple(lat, lon, acc)
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = acc
            time = clock(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    /**
     * Hands the host's LE devices to every running LE scan about once a second, with their signal
     * where the phone is now, and the classic devices to every receiver of a discovery that runs.
     */
    fun serveBluetooth() {
        val adapter = adapter()
        val scanner = adapter.bluetoothLeScanner ?: return
        val now = SystemClock.elapsedRealtime()
        val scans = shadowOf(scanner).scanCallbacks
        heard.keys.retainAll(scans)
        for (cb in scans) {
            if (now - (heard[cb] ?: Long.MIN_VALUE / 2) < 1000) continue
            heard[cb] = now
            for (d in le) @Suppress("DEPRECATION") cb.onScanResult(ScanSettingsAll, ScanResult(adapter.getRemoteDevice(d.address),
                ScanRecord.parseFromBytes(d.adv), rssi(d), SystemClock.elapsedRealtimeNanos()))
        }
        if (!adapter.isDiscovering) { discoveryServed.clear(); return }
        val listening = shadowOf(app).registeredReceivers
            .filter { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) }.map { it.broadcastReceiver }
        if (discoveryServed.containsAll(listening)) return
        discoveryServed += listening
        for (d in classic) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(d.address))
            .putExtra(BluetoothDevice.EXTRA_RSSI, d.rssi.toShort())
            .putExtra(BluetoothDevice.EXTRA_NAME, d.name)
            .putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass(d.cls)))
    }

    /** A placed device's signal: its rssi at the first fix, weaker with distance (free-space path loss). */
    private fun rssi(d: Le): Int {
        val at = d.at ?: return d.rssi
        val (e, n) = here() ?: return d.rssi
        val start = hypot(at.first, at.second).coerceAtLeast(1.0)
        val now = hypot(at.first - e, at.second - n).coerceAtLeast(1.0)
        return (d.rssi - 20 * log10(now / start)).toInt().coerceIn(-120, 0)
    }

    /** The phone, in metres east and north of the first fix. */
    private fun here(): Pair<Double, Double>? {
        val (lat0, lon0) = origin ?: return null
        val (lat, lon) = gps ?: return null
        return (lon - lon0) * M_PER_DEG * cos(Math.toRadians(lat0)) to (lat - lat0) * M_PER_DEG
    }

    /** The phone walks [metres] on the compass heading [degrees] while the host's clock runs. */
    fun walk(metres: Double, degrees: Double) { walkLeft = metres; heading = degrees; sinceStep = 0 }

    /** Walks on for [ms], then reports the heading and the motion (a jolt at each step) to the sensors' listeners. */
    private fun serveSensors(ms: Long) {
        var step = false
        if (walkLeft > 0) {
            val d = minOf(walkLeft, PACE * ms / 1000)
            walkLeft -= d
            gps?.let { (lat, lon, acc) ->
                val h = Math.toRadians(heading)
                gps = Triple(lat + d * cos(h) / M_PER_DEG, lon + d * sin(h) / (M_PER_DEG * cos(Math.toRadians(lat))), acc)
            }
            sinceStep += ms
            if (sinceStep >= 500) { sinceStep -= 500; step = true }
        }
        val sm = shadowOf(sensors)
        if (sm.listeners.isEmpty()) return
        val h = Math.toRadians(heading) / 2
        val t = SystemClock.elapsedRealtimeNanos()
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setTimestamp(t)
            .setValues(floatArrayOf(0f, 0f, -sin(h).toFloat(), cos(h).toFloat())).build(), compass)
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion).setTimestamp(t)
            .setValues(floatArrayOf(0f, 0f, if (step) 12.5f else 9.81f)).build(), motion)
    }

    /** Answers a Wi-Fi scan that the app waits for with fresh results, as the phone's Wi-Fi does. */
    private fun serveWifi() {
        val wm = app.getSystemService(WifiManager::class.java)
        val waiting = shadowOf(app).registeredReceivers
            .filter { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) }.map { it.broadcastReceiver }
        wifiServed.retainAll(waiting.toSet())
        // Between scans the results are taken back, so each scan gets one answer, this one.
        if (waiting.isEmpty()) { shadowOf(wm).setScanResults(emptyList()); return }
        if (waiting.all { it in wifiServed }) return
        @Suppress("DEPRECATION")
        if (!wm.isWifiEnabled) return
        shadowOf(wm).setScanResults(air)
        wifiServed.addAll(waiting)
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
    }

    /** Lets the host's clock run [seconds], serving Bluetooth as it goes and giving threads time. */
    fun run(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(250L, left)
            serveSensors(step)
            serveBluetooth()
            serveWifi()
            tick()
            // The phone's GPS gives a fresh fix every second while location is on.
            sinceFix += step
            if (sinceFix >= 1000) { sinceFix = 0; gps?.let { (lat, lon, acc) -> fix(lat, lon, acc) } }
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
            left -= step
        }
        ShadowLooper.idleMainLooper()
    }

    companion object {
        private const val ScanSettingsAll = 1
        private const val M_PER_DEG = 111_320.0
        /** Walking pace, metres a second: a step of 0.7 m every half second. */
        const val PACE = 1.4

        /** What the apps sent and received (read by ShadowNetworkStatsManager). */
        val traffic = ArrayList<Traffic>()

        /** The time that zoe's code reads (the start command moves it with the host's clock). */
        var clock: () -> Long = { System.currentTimeMillis() }

        fun uid(pkg: String) = 10_000 + (pkg.hashCode() and 0xfff)

        /** The default host file, in stubs/. */
        fun defaultText(): String = java.io.File("stubs/host.txt").readText()
    }
}
