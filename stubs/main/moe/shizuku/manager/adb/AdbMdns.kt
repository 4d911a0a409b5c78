/*
 * Stand-in for the Shizuku manager app's mDNS discovery of Wireless debugging: while Wireless
 * debugging is on (Settings.Global adb_wifi_enabled = 1), it reports the stand-in's connect port
 * (standin.WirelessDebugging); otherwise it reports nothing.
 */
package moe.shizuku.manager.adb

import android.content.Context
import android.provider.Settings
import standin.WirelessDebugging

class AdbMdns(
    private val ctx: Context, private val serviceType: String, private val onPort: (Int) -> Unit,
) {
    fun start() {
        if (serviceType == "_adb-tls-connect._tcp" && WirelessDebugging.on(ctx)) {
            onPort(WirelessDebugging.connectPort)
        }
    }

    fun stop() {}
}
