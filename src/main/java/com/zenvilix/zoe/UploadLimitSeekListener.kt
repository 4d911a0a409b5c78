/*
 * A seek bar listener that shows the upload limit while dragging and, on release, saves it for Pro
 * users or shows the Pro prompt.
 */
package com.zenvilix.zoe

import android.widget.SeekBar
import android.widget.TextView

private class UploadLimitSeekListener(
    private val head: TextView,
    private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        // The progress value indexes LIMITS_MB directly, so the bar's maximum must fit that list.
        head.text = "Upload limit:  " +
            UploadGuard.limitText(UploadGuard.LIMITS_MB[p]) +
            if (activity.pro) "" else " (Pro)"
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {
        // A null bar falls back to index 3.
        if (activity.pro) UploadGuard.setLimitMb(activity, UploadGuard.LIMITS_MB[sb?.progress ?: 3])
        else activity.proOnly("the upload limit")
    }
}
