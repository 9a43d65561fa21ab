/*
 * Keeps up to 14 samples clamped to 0..1 and draws them as bars standing on the bottom edge. push
 * appends a sample and redraws; onDraw right-aligns the bars so the newest is always in the last
 * slot.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// 缩略柱状波形：历史取样画成细柱（最旧→浅/新→深）
class MiniBars(ctx: Context, key: String) : View(ctx) {
    private val density = ctx.resources.displayMetrics.density
    /**
     * The list lives in historyStore under "bars_" + key, so another view made with the same key
     * picks up the same history.
     */
    private val values = historyStore.getOrPut("bars_$key") { ArrayList<Float>() }
    private val barCount = 14
    var color: Int = Color.parseColor("#F2B632")
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.parseColor("#EFEFF3") }

    fun push(v: Float) {
        values.add(v.coerceIn(0f, 1f))
        while (values.size > barCount) values.removeAt(0)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val gap = 2f * density
        // Example: a width of 200 px at density 2 gives a gap of 4 px and a bar width of (200 −
        // 52) / 14 ≈ 10.6 px.
        val bw = (width - gap * (barCount - 1)) / barCount
        val maxH = height.toFloat()
        val r = 1.4f * density
        val startIdx = barCount - values.size
        for (i in 0 until startIdx) { // 占位底线
            val l = i * (bw + gap)
            c.drawRoundRect(RectF(l, maxH - 3f * density, l + bw, maxH), r, r, empty)
        }
        for (i in values.indices) {
            val idx = startIdx + i
            val h = maxOf(3f * density, values[i] * maxH)
            val left = idx * (bw + gap)
            fillPaint.color = color
            // Alpha rises with slot position: slot 0 gets 89 and slot 13 gets 255, whether or not
            // the earlier slots hold data.
            fillPaint.alpha = (255 * (0.35f + 0.65f * (idx.toFloat() / (barCount - 1)))).toInt()
            c.drawRoundRect(RectF(left, maxH - h, left + bw, maxH), r, r, fillPaint)
        }
    }
}
