/*
 * Stand-in for the Shizuku manager app's adb pairing client: pairing succeeds only with this
 * machine's address and the pairing port and code that the stand-in Wireless debugging shows
 * (standin.WirelessDebugging, set from the host file), and the key is then remembered as paired.
 */
package moe.shizuku.manager.adb

import java.io.Closeable
import standin.WirelessDebugging

class AdbPairingClient(
    private val host: String, private val port: Int, private val code: String, private val key: AdbKey,
) : Closeable {
    fun start(): Boolean {
        val ok = host == "127.0.0.1" && port > 0 && port == WirelessDebugging.pairingPort &&
            code == WirelessDebugging.pairingCode
        if (ok) WirelessDebugging.paired.add(key.id)
        return ok
    }

    override fun close() {}
}
