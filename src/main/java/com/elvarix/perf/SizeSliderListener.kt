/*
 * Shows the slider's percent label while it moves, and applies the value only on release. An m of
 * 0 sets the scale for key; any other m sets the alpha.
 */
package com.elvarix.perf

import android.widget.SeekBar
import android.widget.TextView

class SizeSliderListener(
    private val pct: TextView,
    private val m: Int,
    private val activity: MainActivity,
    private val key: String
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(b: SeekBar?, p: Int, fromUser: Boolean) {
        pct.text = "${sliderValueOf(m, p)}%"
    }

    override fun onStartTrackingTouch(b: SeekBar?) {}
    override fun onStopTrackingTouch(b: SeekBar?) {
        // A null bar is read as progress 0.
        val i = sliderValueOf(m, b?.progress ?: 0)
        if (m == 0) OverlayService.setScale(activity, key, i) else OverlayService.setAlpha(activity, key, i)
    }
}
