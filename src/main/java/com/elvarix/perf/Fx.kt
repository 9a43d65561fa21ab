package com.elvarix.perf

import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

// Unified press feedback: press in over 60-90ms, then spring back with a slight bounce.
object Fx {
    val ease: Interpolator = PathInterpolator(0.32f, 0.72f, 0f, 1f)   // 固定值
    private val pressIn: Interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
    private val bounce: Interpolator = Spring(dampingRatio = 0.42f, stiffness = 10f)

    // Press feedback: custom scale (cards shrink subtly on press)
    fun pressable(v: View, scale: Float = 0.96f) {
        // Without this, returning false would leave ACTION_DOWN unconsumed, so the UP or CANCEL
        // that springs the view back would never arrive.
        v.isClickable = true
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale)
                    .setDuration(90).setInterpolator(pressIn).start()
                // With scale 0.96 the halfway mark is 0.98, so a quick tap released above 0.98
                // first finishes the press in 60ms, then springs back.
                MotionEvent.ACTION_UP -> {
                    // 还没按到一半(快速点按)时先补完按下动画再弹回,否则直接弹回
                    if (v.scaleX > scale + (1f - scale) * 0.5f) {
                        v.animate().scaleX(scale).scaleY(scale).setDuration(60).setInterpolator(pressIn)
                            .withEndAction { springBack(v) }.start()
                    } else {
                        springBack(v)
                    }
                }
                MotionEvent.ACTION_CANCEL -> springBack(v)
            }
            false // Don't consume touch event, let click listener receive it
        }
    }

    private fun springBack(v: View) {
        v.animate().scaleX(1f).scaleY(1f).setDuration(480).setInterpolator(bounce).start()
    }
}
