package com.zenvilix.zoe

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import java.io.File

/** Device-protected storage, readable before the first unlock. */
object Store {

    /**
     * This file lives only in start-up storage and holds the "moved" flag.
     */
    private const val MARK = "zoe_store"
    private val PREFS = listOf("zoe", "zoe_data_alerts")

    /** A context whose storage is readable from the very first boot. */
    fun of(ctx: Context): Context =
        if (ctx.isDeviceProtectedStorage) ctx else ctx.createDeviceProtectedStorageContext()

    fun unlocked(ctx: Context): Boolean =
        ctx.getSystemService(UserManager::class.java).isUserUnlocked

    /** Copies the settings and files from normal storage to start-up storage,
     *  once, when the phone is unlocked. */
    fun moveOnce(app: Context) {
        val ds = of(app)
        val mark = ds.getSharedPreferences(MARK, Context.MODE_PRIVATE)
        // The copy must wait for unlock, because normal storage cannot be read before it.
        if (mark.getBoolean("moved", false) || !unlocked(app)) return
        try {
            for (name in PREFS) {
                val dst = ds.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                // Set values are stored back as string sets, and value types not listed here are
                // dropped.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (k, v) ->
                    when (v) {
                        is Boolean -> dst.putBoolean(k, v)
                        is Int -> dst.putInt(k, v)
                        is Long -> dst.putLong(k, v)
                        is Float -> dst.putFloat(k, v)
                        is String -> dst.putString(k, v)
                        is Set<*> -> dst.putStringSet(k, v.map { "$it" }.toSet())
                        else -> {}
                    }
                }
                // commit is used instead of apply so that a failed write throws and the mark stays
                // unset.
                check(dst.commit()) { "could not save settings $name" }
            }
            var files = 0
            for (f in (app.filesDir.listFiles() ?: emptyArray())) {
                // Overwriting replaces files that a failed earlier attempt left half-copied.
                check(f.copyRecursively(File(ds.filesDir, f.name), overwrite = true)) {
                    "could not copy ${f.name}"
                }
                files++
            }
            // The mark is written last, only after every settings file and every file has been
            // copied.
            check(mark.edit().putBoolean("moved", true).commit()) { "could not save the mark" }
            ZoeLog.log(app, "store", "data copied to start-up storage: $files files and folders")
        } catch (e: Exception) {
            // The mark is not set, so we try again next time.
            ZoeLog.log(app, "store", "copy to start-up storage FAILED, will try again: $e")
        }
    }
}
