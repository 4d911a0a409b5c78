/*
 * Stand-in for the Shizuku manager app's adb key and its store (no registry serves the manager
 * app): a random key made once and kept in the given preferences; the stand-in Wireless debugging
 * (standin.WirelessDebugging) remembers which keys were paired.
 */
package moe.shizuku.manager.adb

import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

class PreferenceAdbKeyStore(private val prefs: SharedPreferences) {
    fun get(): String? = prefs.getString("adbkey", null)
    fun put(key: String) { prefs.edit().putString("adbkey", key).commit() }
}

class AdbKey(store: PreferenceAdbKeyStore, val name: String) {
    val id: String = store.get() ?: Base64.encodeToString(
        ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP).also { store.put(it) }
}
