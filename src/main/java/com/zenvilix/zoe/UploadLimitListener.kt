/*
 * Drives the upload-limit slider: each move relabels the header with the chosen limit, and
 * releasing it saves the limit only for Pro users.
 */
package com.zenvilix.zoe

import android.widget.SeekBar
import android.widget.TextView

class UploadLimitListener(
    private val head: TextView,
    private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
        head.text = "Upload limit:  ${UploadGuard.limitText(UploadGuard.LIMITS_MB[p])}" +
            (if (activity.pro) "" else " (Pro)")
    }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {
        // The slider position indexes LIMITS_MB directly; a null bar falls back to index 3.
        if (activity.pro) UploadGuard.setLimitMb(
            activity, UploadGuard.LIMITS_MB[s?.progress ?: 3]
        ) else activity.proOnly("the upload limit")
    }
}
