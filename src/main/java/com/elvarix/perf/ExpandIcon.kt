/*
 * Draws two diagonal corner arrows with one stroke paint: an L with a diagonal at the top-right
 * corner and another at the bottom-left, sized from the smaller side of the view.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// "展开"角标：右上、左下两个对角 L 形箭头，纯矢量绘制。
class ExpandIcon(ctx: Context) : View(ctx) {
    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    var color: Int = 0xFF5B7BF5.toInt()
        set(v) { if (field != v) { field = v; invalidate() } }

    override fun onDraw(c: Canvas) {
        paint.color = color
        val pad = paint.strokeWidth
        // Insets by the stroke width so strokes aren't clipped. For example, a 40×40 px view at
        // density 2 gives pad 2.4, s 35.2 and an arm length of about 13.4.
        val s = Math.min(width, height) - 2 * pad
        val len = s * 0.38f
        val r = width - pad; val b = height - pad
        // 右上角 L：水平向左、垂直向下、对角向左下
        c.drawLine(r - len, pad, r, pad, paint)
        c.drawLine(r, pad, r, pad + len, paint)
        c.drawLine(r, pad, r - len * 1.25f, pad + len * 1.25f, paint)
        // 左下角 L：水平向右、垂直向上、对角向右上
        c.drawLine(pad, b - len, pad, b, paint)
        c.drawLine(pad, b, pad + len, b, paint)
        c.drawLine(pad, b, pad + len * 1.25f, b - len * 1.25f, paint)
    }
}
