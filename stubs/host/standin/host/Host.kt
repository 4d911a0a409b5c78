/*
 * The phone's surroundings on the Robolectric host (the host's part, not zoe's): reads a host file
 * (one fact a line, see the README) into Robolectric's shadows (Wi-Fi networks in the air,
 * Bluetooth devices and their adverts, installed apps, the network address, a location fix, the
 * battery, granted permissions, the stand-in Wireless debugging), and delivers the Bluetooth
 * devices to the scans that the app starts while the host's clock runs.
 */
package standin.host

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.ScanResult as WifiScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import standin.WirelessDebugging

class Host(private val app: Application) {
    private class Le(val address: String, val rssi: Int, val adv: ByteArray)
    private class Classic(val address: String, val rssi: Int, val name: String, val cls: Int)

    private val le = ArrayList<Le>()
    private val classic = ArrayList<Classic>()
    private val heard = HashSet<Pair<ScanCallback, String>>()
    private var discoveryServed = false
    private var gps: Triple<Double, Double, Float>? = null
    private val air = ArrayList<WifiScanResult>()
    private val wifiServed = HashSet<Any>()
    private var sinceFix = 0L

    /** Reads [text], one fact a line ("key: value | value ..."); '#' starts a comment. */
    fun load(text: String): Host {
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
                "le" -> le += Le(f[0], f[1].toInt(), hex(f[2]))
                "classic" -> classic += Classic(f[0], f[1].toInt(), f[2], Integer.decode(f.getOrElse(3) { "0" }))
                "app" -> app(f)
                "address" -> cidr = f[0]
                "gateway" -> gateway = f[0]
                "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).apply {
                    setLocationEnabled(f[0] == "on")
                    setProviderEnabled(LocationManager.GPS_PROVIDER, f[0] == "on")
                }
                "fix" -> fix(f[0].toDouble(), f[1].toDouble(), f[2].toFloat())
                "battery" -> app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, f[0].toInt()).putExtra(BatteryManager.EXTRA_SCALE, 100))
                "grant" -> shadowOf(app).grantPermissions(*f.flatMap { it.split(',') }.map { it.trim() }
                    .filter { it.isNotEmpty() }.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())
                "pairing" -> { WirelessDebugging.pairingPort = f[0].toInt(); WirelessDebugging.pairingCode = f[1] }
                "connect" -> WirelessDebugging.connectPort = f[0].toInt()
                "wireless-debugging" -> Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", if (f[0] == "on") 1 else 0)
            }
        }
        air += networks
        cidr?.let { address(it, gateway) }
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
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            firstInstallTime = System.currentTimeMillis() - 30L * 86_400_000
            requestedPermissions = perms.toTypedArray()
            requestedPermissionsFlags = IntArray(perms.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = f.getOrElse(1) { pkg }; enabled = true
                uid = 10_000 + (pkg.hashCode() and 0xfff)
                if ("system" in flags) this.flags = this.flags or ApplicationInfo.FLAG_SYSTEM
                if ("game" in flags) category = ApplicationInfo.CATEGORY_GAME
            }
        })
        f.getOrNull(2)?.takeIf { it.isNotEmpty() && it != "-" }?.let { pm.setInstallSourceInfo(pkg, it, it) }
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
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    private fun fix(lat: Double, lon: Double, acc: Float) {
        gps = Triple(lat, lon, acc)
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = acc
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    /** Hands the host's Bluetooth devices to the scans running now, once per scan. */
    fun serveBluetooth() {
        val adapter = adapter()
        val scanner = adapter.bluetoothLeScanner ?: return
        for (cb in shadowOf(scanner).scanCallbacks) for (d in le) {
            if (!heard.add(cb to d.address)) continue
            @Suppress("DEPRECATION")
            cb.onScanResult(ScanSettingsAll, ScanResult(adapter.getRemoteDevice(d.address),
                ScanRecord.parseFromBytes(d.adv), d.rssi, SystemClock.elapsedRealtimeNanos()))
        }
        if (!adapter.isDiscovering) { discoveryServed = false; return }
        if (discoveryServed) return
        discoveryServed = true
        for (d in classic) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(d.address))
            .putExtra(BluetoothDevice.EXTRA_RSSI, d.rssi.toShort())
            .putExtra(BluetoothDevice.EXTRA_NAME, d.name)
            .putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass(d.cls)))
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
            serveBluetooth()
            serveWifi()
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

        /** The default host file, in stubs/. */
        fun defaultText(): String = java.io.File("stubs/host.txt").readText()
    }
}
