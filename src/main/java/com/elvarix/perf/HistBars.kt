/*
 * Draws five rounded bars for the latest pushed values, with the newest at the right. push shifts
 * the buffer and counts filled slots, and onDraw shows the unfilled leading slots as faint stubs.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// History bars: 5 small bars, empty slots drawn as faint minimum-height stubs
class HistBars(ctx: Context) : View(ctx) {
    private var filledCount = 0
    private val vals = FloatArray(5)
    var color: Int = Color.parseColor("#3cc3bb")
    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Drops the oldest value by shifting left, and clamps the new value to 0..100.
     */
    fun push(v: Float) {
        for (i in 0 until vals.size - 1) vals[i] = vals[i + 1]
        vals[vals.size - 1] = v.coerceIn(0f, 100f)
        if (filledCount < vals.size) filledCount++
        invalidate()
    }

    // Reset all bars to empty
    fun clear() {
        java.util.Arrays.fill(vals, 0f)
        filledCount = 0
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val bw = 5 * density; val g = 2 * density
        var x = (width - (vals.size * bw + (vals.size - 1) * g)) / 2  // 水平居中
        val minH = 3 * density
        for (i in vals.indices) {
            // After two pushes, slots 0 to 2 are empty.
            val isEmpty = i < vals.size - filledCount
            // Full height is reached at a value of 60, so a value of 30 gives half height.
            val h = if (isEmpty) minH else maxOf(minH, height * minOf(1f, vals[i] / 60f))
            paint.color = color
            // Values of 55 and up reach full opacity: 90 + 55 × 3 = 255.
            paint.alpha = if (isEmpty) 50 else (90 + vals[i] * 3).toInt().coerceIn(90, 255)
            c.drawRoundRect(RectF(x, height - h, x + bw, height.toFloat()), 2 * density, 2 * density, paint)
            x += bw + g
        }
    }
}
