/*
 * Stand-in for the Shizuku manager app's ShizukuSettings (no registry serves the manager app):
 * its preferences file, kept in device-protected storage so it reads before the first unlock,
 * and the last launch mode. Only the members zoe calls.
 */
package moe.shizuku.manager

import android.content.Context
import android.content.SharedPreferences

object ShizukuSettings {
    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun initialize(ctx: Context) {
        prefs = ctx.createDeviceProtectedStorageContext()
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getPreferences(): SharedPreferences = prefs

    @JvmStatic
    fun setLastLaunchMode(mode: Int) {
        prefs.edit().putInt("mode", mode).apply()
    }
}
