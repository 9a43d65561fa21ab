/*
 * Damped spring curve: 1 − e^(−z·w·t)(cos(wd·t) + z·w/wd·sin(wd·t)), where wd = w·√(1 − z²); at t
 * = 0 this is 1 − (1 + 0) = 0.
 */
package com.elvarix.perf

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

// 阻尼弹簧：t 0..1 → 1，欠阻尼时先越过 1 再回落（0.42 明显回弹，0.66 轻微）
class Spring(private val dampingRatio: Float, private val stiffness: Float) : Interpolator {
    override fun getInterpolation(t: Float): Float {
        // Pinned to exactly 1 so the animation ends on its target.
        if (t >= 1f) return 1f
        val z = dampingRatio.toDouble(); val w = stiffness.toDouble()
        val wd = w * sqrt(1 - z * z)
        return (1 - exp(-z * w * t) * (cos(wd * t) + z * w / wd * sin(wd * t))).toFloat()
    }
}
