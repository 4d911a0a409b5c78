/*
 * Stand-in for the phone's Wireless debugging (a device service): the pairing port and code and
 * the connect port that it would show, set from the host file (or by a test), the keys it has
 * paired, and whether it is on (Settings.Global adb_wifi_enabled, as on the phone).
 */
package standin

import android.content.Context
import android.provider.Settings
import java.util.Collections

object WirelessDebugging {
    @Volatile var pairingPort = 0
    @Volatile var pairingCode = ""
    @Volatile var connectPort = 0
    val paired: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun on(ctx: Context): Boolean =
        Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1
}
