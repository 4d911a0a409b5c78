package com.zenvilix.zoe

import android.app.Application
import android.os.Build
import moe.shizuku.manager.ShizukuSettings
import moe.shizuku.manager.setApplication
import org.lsposed.hiddenapibypass.HiddenApiBypass

class ZoeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Hand the app context to upstream's plumbing before any of it runs.
        setApplication(this)
        // A failed exemption becomes a log note, never a crash.
        try {
            HiddenApiBypass.setHiddenApiExemptions("")
        } catch (e: Throwable) {
            ZoeLog.log(this, "shizuku", "hidden API exemption failed: ${e}")
        }
        // The pairing library is only loaded on Android 11 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A failed load throws UnsatisfiedLinkError, which is an Error, so Exception would not
            // catch it.
            try { System.loadLibrary("adb") } catch (e: Throwable) {
                ZoeLog.log(this, "shizuku", "pairing library did not load: ${e}")
            }
        }
        Store.moveOnce(this)
        ShizukuSettings.initialize(this)
        ZoeShizuku.watchDeath(this)
    }
}
