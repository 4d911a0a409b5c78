package com.zenvilix.zoe

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zoë's on-device activity log.
 *
 * Messages go to logcat and are appended to a plain-text file in the app's
 * private storage, which is rotated once it grows past [MAX] bytes.
 */
object ZoeLog {

    private const val MAX = 512 * 1024        // rotate past ~500 KB

    private val fmt = SimpleDateFormat("", Locale.US)

    fun file(ctx: Context) = File(File(Store.of(ctx).filesDir, "logs").apply { mkdirs() }, "")

    @Synchronized
    fun log(ctx: Context, tag: String, msg: String) {
        Log.i(tag, msg)
        try {
            val f = file(ctx)
            if (f.length() > MAX) {
                File(f.parentFile, "").let { f.renameTo(it) }
            }
            f.appendText("${fmt.format(Date())} [$tag] $msg\n")
        } catch (e: Exception) {
            // Never let logging take the app down, but never hide that it failed.
            Log.e("", "could not write log file: $e (message was: [$tag] $msg)")
        }
    }
}
