package com.zenvilix.zoe

import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

// Live readout of the silence time while the bar is dragged, in steps of five
// minutes: minutes below an hour, hours (and minutes) from an hour on.
internal class SilenceBarListener(
    private val mins: Ref.IntRef,
    private val read: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
        // Progress 0 gives 5 minutes. 11 gives 60, "1 hour". 13 gives 70, "1h 10m". The shared ref
        // holds the choice for the caller.
        mins.element = (p + 1) * 5
        read.text = when {
            mins.element < 60 -> "Silence for ${mins.element} minutes"
            mins.element % 60 == 0 -> "Silence for ${mins.element / 60} hour${if (mins.element == 60) "" else "s"}"
            else -> "Silence for ${mins.element / 60}h ${mins.element % 60}m"
        }
    }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
