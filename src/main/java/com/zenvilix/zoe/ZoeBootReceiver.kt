/*
 * Logs which of three system broadcasts arrived, with the Pro and background-scan settings read at
 * that moment, then calls ScanWorker.apply; the three branches differ only in their log text.
 */
package com.zenvilix.zoe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Restores the watcher and schedule after a start (locked or unlocked) and after an update.
class ZoeBootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other action matches no branch and is ignored, with no log line and no scheduling.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                ZoeLog.log(ctx, "boot", "phone started and unlocked: restoring watcher and schedule (Pro=${ZoePrefs.isPro(ctx)}, background scan=${ZoePrefs.autoScan(ctx)})")
                ScanWorker.apply(ctx)
            }
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                // This runs before the first unlock, when Android keeps credential-encrypted
                // storage unavailable to the app.
                ZoeLog.log(ctx, "boot", "phone started, not unlocked yet: restoring watcher and schedule (Pro=${ZoePrefs.isPro(ctx)}, background scan=${ZoePrefs.autoScan(ctx)})")
                ScanWorker.apply(ctx)
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                ZoeLog.log(ctx, "boot", "zoe was updated: restoring watcher and schedule (Pro=${ZoePrefs.isPro(ctx)}, background scan=${ZoePrefs.autoScan(ctx)})")
                ScanWorker.apply(ctx)
            }
        }
    }
}
