/*
 * Draws an outline status icon whose size follows iconDp. onBlue switches to a light-on-blue
 * palette, and recording turns the centre block and the corner dot red. The shapes are drawn in a
 * fixed order, so later fills cover earlier strokes.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// 悬浮窗线稿图标。[onBlue] 为蓝底反白配色；[recording] 时状态块与圆点用告警红
class OverlayIcon(ctx: Context, private val onBlue: Boolean, private val iconDp: Float) : View(ctx) {
    var recording = false
        set(v) { if (field != v) { field = v; invalidate() } }   // 仅状态变化才重绘
    private val density = ctx.resources.displayMetrics.density
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // All positions, radii and stroke widths go through g, so the drawing scales with iconDp.
        val g = gridOf(this, iconDp * density)
        val body = if (onBlue) Color.WHITE else Color.parseColor("#1C1C1E")
        val ring = if (onBlue) Color.parseColor("#5B7BF5") else Color.parseColor("#FAFAFD")
        val warn = Color.parseColor(if (onBlue) "#FF6B6B" else "#E53935")
        val amber = Color.parseColor(if (onBlue) "#FFD25A" else "#E8B021")
        val dotColor = if (recording) warn else if (onBlue) Color.WHITE else Color.parseColor("#5B7BF5")
        val centerColor = if (recording) warn else amber

        // The frame and the bottom line share this paint and so both get a width of 2 units; the
        // width is set on every draw because g is rebuilt each time.
        stroke.color = body; stroke.strokeWidth = g.unit * 2f
        c.drawRoundRect(g.r(3.5f, 5f, 20.5f, 20f), g.unit * 4f, g.unit * 4f, stroke)  // 外框
        c.drawLine(g.x(8f), g.y(16.5f), g.x(16f), g.y(16.5f), stroke) // 底部横线
        fill.color = centerColor                                                                   // 中心状态块
        c.drawRoundRect(g.r(6.5f, 8f, 13.5f, 12f), g.unit * 2f, g.unit * 2f, fill)
        // The ring is centred on the frame's top-right corner, since (20.5, 5) lies inside its
        // 3.9-unit radius. Its fill hides that part of the outline, and the 3.0-unit dot drawn
        // over it leaves a 0.9-unit band.
        fill.color = ring; c.drawCircle(g.x(19.5f), g.y(5f), g.unit * 3.9f, fill)        // 圆环底
        fill.color = dotColor; c.drawCircle(g.x(19.5f), g.y(5f), g.unit * 3.0f, fill)    // 中心点
    }
}
