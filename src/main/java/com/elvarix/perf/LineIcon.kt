/*
 * A custom View that draws one named line glyph, chosen by kind, during onDraw. Every coordinate
 * goes through the grid helpers g.x, g.y and g.r. Every stroke width and corner radius is a
 * multiple of g.unit, so each figure scales with iconDp times the screen density. Two paints are
 * shared by all kinds: p for round-capped outlines and fill for solid parts. Both take the current
 * color at the start of each draw.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** 线性 glyph 图标:所有坐标换算为像素(见 Grid)。 */
class LineIcon(ctx: Context, private val kind: String, private val iconDp: Float) : View(ctx) {
    /**
     * Invalidates only on a real change, so assigning the same color again does not schedule a
     * redraw.
     */
    var color: Int = Color.parseColor("#8E8E93")
        set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Pixels per dp; onDraw multiplies it by iconDp, e.g. 24dp at density 2.75 gives a 66 px icon
     * size.
     */
    private val density = ctx.resources.displayMetrics.density
    /**
     * STROKE style makes every shape drawn with p an outline only; round caps and joins soften
     * line ends and path corners.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Default FILL style; used for the solid dots, tiles and inner squares.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // The grid is recomputed on every draw from this view and the pixel size; u is the scale
        // for all widths and radii below.
        val g = gridOf(this, iconDp * density)
        val u = g.unit
        // Setting color on a Paint also replaces its alpha, which undoes the dimmed alpha that the
        // home branch leaves on fill.
        p.color = color; fill.color = color
        // Reset on every draw because several branches change the width of the shared paint.
        // Battery, for example, ends at 1.9u and would otherwise outline its body at 1.9u on the
        // next redraw.
        p.strokeWidth = 2.2f * u
        // A kind not listed here draws nothing.
        when (kind) {

            "screen" -> {
                c.drawRoundRect(g.r(3f, 5f, 21f, 17f), 2f * u, 2f * u, p)
                c.drawLine(g.x(9f), g.y(21f), g.x(15f), g.y(21f), p)
            }
            "memory" -> {
                c.drawRoundRect(g.r(3f, 7f, 21f, 17f), 1.8f * u, 1.8f * u, p)
                // Pins hang from the body's bottom edge at y 17 down to y 20; the second loop
                // draws short slots inside the body.
                for (x in floatArrayOf(7f, 12f, 17f)) {
                    c.drawLine(g.x(x), g.y(17f), g.x(x), g.y(20f), p)
                }
                for (x in floatArrayOf(7f, 11f, 15f)) {
                    c.drawLine(g.x(x), g.y(11f), g.x(x), g.y(13f), p)
                }
            }
            "battery" -> {
                c.drawRoundRect(g.r(2.5f, 7f, 19.5f, 17f), 2.5f * u, 2.5f * u, p)
                c.drawLine(g.x(22f), g.y(11f), g.x(22f), g.y(13f), p) // 正极头
                // Set after the outline and the terminal, so those keep 2.2u and only the bolt is
                // thinner.
                p.strokeWidth = 1.9f * u                       // 闪电
                val b = Path().apply {
                    moveTo(g.x(11.8f), g.y(9f)); lineTo(g.x(9.3f), g.y(12.2f))
                    lineTo(g.x(12.7f), g.y(12.2f)); lineTo(g.x(10.2f), g.y(15f))
                }
                c.drawPath(b, p)
            }
            "phone" -> {
                c.drawRoundRect(g.r(7f, 2.5f, 17f, 21.5f), 2.8f * u, 2.8f * u, p)
                c.drawLine(g.x(11f), g.y(18.3f), g.x(13f), g.y(18.3f), p)
            }
            "record" -> {                                      // 视频取景框 + 文档
                c.drawRoundRect(g.r(3f, 5f, 21f, 19f), 3.5f * u, 3.5f * u, p)
                c.drawLine(g.x(7f), g.y(15f), g.x(13f), g.y(15f), p)
                c.drawLine(g.x(7f), g.y(10.5f), g.x(10f), g.y(10.5f), p)
            }
            "export" -> {
                p.strokeWidth = 2.2f * u
                c.drawLine(g.x(12f), g.y(4f), g.x(12f), g.y(14.5f), p)
                c.drawLine(g.x(7.5f), g.y(8.5f), g.x(12f), g.y(4f), p)
                c.drawLine(g.x(16.5f), g.y(8.5f), g.x(12f), g.y(4f), p)
                // Three sides with no close(), so the tray stays open at the top under the arrow.
                val t = Path().apply {
                    moveTo(g.x(4.5f), g.y(13.5f)); lineTo(g.x(4.5f), g.y(19.5f))
                    lineTo(g.x(19.5f), g.y(19.5f)); lineTo(g.x(19.5f), g.y(13.5f))
                }
                c.drawPath(t, p)
            }
            "link" -> {
                p.strokeWidth = 2.6f * u
                // The two links overlap between x 11 and 13, so they read as joined.
                c.drawRoundRect(g.r(3f, 8.5f, 13f, 15.5f), 3.5f * u, 3.5f * u, p)
                c.drawRoundRect(g.r(11f, 8.5f, 21f, 15.5f), 3.5f * u, 3.5f * u, p)
            }
            "chip" -> {
                p.strokeWidth = 2f * u
                c.drawRoundRect(g.r(6f, 6f, 18f, 18f), 2.5f * u, 2.5f * u, p)
                c.drawRoundRect(g.r(9.5f, 9.5f, 14.5f, 14.5f), 1f * u, 1f * u, fill)
                // Each pass draws one pin on every side, so the two offsets 9.5 and 14.5 give
                // eight pins in all.
                for (i in listOf(9.5f, 14.5f)) {
                    c.drawLine(g.x(i), g.y(2.5f), g.x(i), g.y(5f), p)
                    c.drawLine(g.x(i), g.y(19f), g.x(i), g.y(21.5f), p)
                    c.drawLine(g.x(2.5f), g.y(i), g.x(5f), g.y(i), p)
                    c.drawLine(g.x(19f), g.y(i), g.x(21.5f), g.y(i), p)
                }
            }
            "pulse" -> {
                val t = Path().apply {
                    moveTo(g.x(3f), g.y(12f)); lineTo(g.x(7f), g.y(12f))
                    lineTo(g.x(10f), g.y(5f)); lineTo(g.x(14f), g.y(19f))
                    lineTo(g.x(17f), g.y(12f)); lineTo(g.x(21f), g.y(12f))
                }
                c.drawPath(t, p)
            }
            "home" -> {
                // Three tiles at full opacity, then the top-right tile at alpha 0x6E (110 of 255,
                // about 43%).
                fill.alpha = 0xFF
                c.drawRoundRect(g.r(3f, 3f, 11f, 11f), 2.5f * u, 2.5f * u, fill)
                c.drawRoundRect(g.r(3f, 13f, 11f, 21f), 2.5f * u, 2.5f * u, fill)
                c.drawRoundRect(g.r(13f, 13f, 21f, 21f), 2.5f * u, 2.5f * u, fill)
                fill.alpha = 0x6E
                c.drawRoundRect(g.r(13f, 3f, 21f, 11f), 2.5f * u, 2.5f * u, fill)
            }
            "info" -> {
                p.strokeWidth = 2.4f * u
                // The ring uses p, while the dot above the stem uses fill.
                c.drawCircle(g.x(12f), g.y(12f), 9f * u, p)
                c.drawLine(g.x(12f), g.y(11f), g.x(12f), g.y(16.5f), p)
                c.drawCircle(g.x(12f), g.y(7.6f), 1.4f * u, fill)
            }
            "settings" -> {                                    // 齿轮:中心圆 + 8 条短划
                c.drawCircle(g.x(12f), g.y(12f), 3.2f * u, p)
                // 每 4 个数为一条短划的 x1, y1, x2, y2
                val rays = floatArrayOf(
                    12f, 2.5f, 12f, 5.5f, 12f, 18.5f, 12f, 21.5f, 2.5f, 12f, 5.5f, 12f, 18.5f, 12f, 21.5f, 12f,
                    5.3f, 5.3f, 7.4f, 7.4f, 16.6f, 16.6f, 18.7f, 18.7f, 5.3f, 18.7f, 7.4f, 16.6f, 16.6f, 7.4f, 18.7f, 5.3f
                )
                // i takes 0, 4, …, 28: eight passes of four floats each, so rays must hold exactly
                // 32 values.
                for (i in 0..31 step 4) {
                    c.drawLine(g.x(rays[i]), g.y(rays[i + 1]), g.x(rays[i + 2]), g.y(rays[i + 3]), p)
                }
            }
            "window" -> {
                p.strokeWidth = 2.6f * u
                c.drawRoundRect(g.r(4f, 4f, 20f, 20f), 3.5f * u, 3.5f * u, p)
                c.drawRoundRect(g.r(11f, 11f, 17f, 17f), 1.5f * u, 1.5f * u, fill)
            }
            "term" -> {
                p.strokeWidth = 2.6f * u
                c.drawLine(g.x(5f), g.y(8f), g.x(9f), g.y(12f), p)
                c.drawLine(g.x(9f), g.y(12f), g.x(5f), g.y(16f), p)
                c.drawLine(g.x(12f), g.y(17f), g.x(19f), g.y(17f), p)
            }
            "thermo" -> {
                val t = Path().apply {
                    moveTo(g.x(10f), g.y(13.6f)); lineTo(g.x(10f), g.y(5f))
                    // arcTo without forceMoveTo joins from the current point to the arc start.
                    // Starting at 180° and sweeping 180° clockwise runs over the top, from (10, 5)
                    // to (14, 5), capping the stem.
                    arcTo(g.r(10f, 3f, 14f, 7f), 180f, 180f); lineTo(g.x(14f), g.y(13.6f))
                    // The bulb circle has centre (12, 16.5) and radius 4. It starts at -60°, about
                    // (14, 13.04), and sweeps 300°, ending near (10, 13.04). This leaves a 60° gap
                    // where the stem walls come down.
                    arcTo(g.r(8f, 12.5f, 16f, 20.5f), -60f, 300f)
                }
                c.drawPath(t, p)
                c.drawCircle(g.x(12f), g.y(16.5f), 1.6f * u, fill)
            }
            "scale" -> {
                p.strokeWidth = 2f * u
                c.drawCircle(g.x(12f), g.y(12f), 10f * u, p)       // 表圈
                val hand = Path().apply {
                    moveTo(g.x(12.5f), g.y(7.2f)); lineTo(g.x(16.8f), g.y(7.2f))
                    lineTo(g.x(16.8f), g.y(11.5f))
                }
                c.drawPath(hand, p)
                val tick = Path().apply {
                    moveTo(g.x(11.5f), g.y(16.8f)); lineTo(g.x(7.2f), g.y(16.8f))
                    lineTo(g.x(7.2f), g.y(12.5f))
                }
                c.drawPath(tick, p)
            }
            "trash" -> {
                p.strokeWidth = 2.1f * u
                c.drawLine(g.x(4f), g.y(6.5f), g.x(20f), g.y(6.5f), p)
                c.drawLine(g.x(9.5f), g.y(6.5f), g.x(10f), g.y(4f), p)
                c.drawLine(g.x(10f), g.y(4f), g.x(14f), g.y(4f), p)
                c.drawLine(g.x(14f), g.y(4f), g.x(14.5f), g.y(6.5f), p)
                val bin = Path().apply {
                    moveTo(g.x(6f), g.y(6.5f)); lineTo(g.x(7f), g.y(20f))
                    lineTo(g.x(17f), g.y(20f)); lineTo(g.x(18f), g.y(6.5f))
                }
                c.drawPath(bin, p)
                c.drawLine(g.x(10f), g.y(10f), g.x(10f), g.y(16.5f), p)
                c.drawLine(g.x(14f), g.y(10f), g.x(14f), g.y(16.5f), p)
            }
            "flame" -> {
                val f = Path().apply {
                    moveTo(g.x(12f), g.y(3f))
                    cubicTo(g.x(13f), g.y(6.5f), g.x(17f), g.y(8.5f), g.x(17f), g.y(13f))
                    cubicTo(g.x(17f), g.y(16f), g.x(14.8f), g.y(18.5f), g.x(12f), g.y(18.5f))
                    cubicTo(g.x(9.2f), g.y(18.5f), g.x(7f), g.y(16f), g.x(7f), g.y(13f))
                    cubicTo(g.x(7f), g.y(10.5f), g.x(8.5f), g.y(9f), g.x(9.5f), g.y(8f))
                    cubicTo(g.x(9.8f), g.y(9.8f), g.x(10.7f), g.y(10.6f), g.x(11.5f), g.y(11f))
                    cubicTo(g.x(11.2f), g.y(8.5f), g.x(11.3f), g.y(5.5f), g.x(12f), g.y(3f))
                }
                c.drawPath(f, p)
            }
            "cycle" -> {
                // The arc runs from -40° with a 310° sweep, leaving a 50° gap at the upper right
                // for the arrowhead corner at (20, 8.5). useCenter false keeps it a bare curve
                // with no spokes.
                c.drawArc(g.r(4f, 4f, 20f, 20f), -40f, 310f, false, p)
                c.drawLine(g.x(20f), g.y(4f), g.x(20f), g.y(8.5f), p)
                c.drawLine(g.x(20f), g.y(8.5f), g.x(15.5f), g.y(8.5f), p)
            }
            "copy" -> {
                p.strokeWidth = 2.1f * u
                c.drawRoundRect(g.r(8.5f, 8.5f, 20f, 20f), 2.5f * u, 2.5f * u, p)
                // Only the exposed corner of the back sheet is drawn; it stops at 5.5, before the
                // front sheet starts at 8.5.
                val back = Path().apply {
                    moveTo(g.x(15.5f), g.y(5.5f)); lineTo(g.x(15.5f), g.y(4f))
                    lineTo(g.x(4f), g.y(4f)); lineTo(g.x(4f), g.y(15.5f))
                    lineTo(g.x(5.5f), g.y(15.5f))
                }
                c.drawPath(back, p)
            }
            "back" -> {
                p.strokeWidth = 2.4f * u
                c.drawLine(g.x(14.5f), g.y(5f), g.x(7.5f), g.y(12f), p)
                c.drawLine(g.x(7.5f), g.y(12f), g.x(14.5f), g.y(19f), p)
            }
            "user" -> {
                c.drawCircle(g.x(12f), g.y(8f), 3.8f * u, p)
                val sh = Path().apply {
                    moveTo(g.x(4.5f), g.y(20.5f))
                    quadTo(g.x(5f), g.y(14.2f), g.x(12f), g.y(14.2f))
                    quadTo(g.x(19f), g.y(14.2f), g.x(19.5f), g.y(20.5f))
                }
                c.drawPath(sh, p)
            }
            "lock" -> {                                        // 锁
                c.drawRoundRect(g.r(5f, 10.5f, 19f, 21f), 2.8f * u, 2.8f * u, p)
                val sh = Path().apply {
                    moveTo(g.x(8.2f), g.y(10.5f)); lineTo(g.x(8.2f), g.y(7.2f))
                    // Same top-half arc as the thermometer cap: 180° to 360°, from (8.2, 7.2) over
                    // to (15.8, 7.2).
                    arcTo(g.r(8.2f, 3.4f, 15.8f, 11f), 180f, 180f)
                    lineTo(g.x(15.8f), g.y(10.5f))
                }
                c.drawPath(sh, p)
                c.drawCircle(g.x(12f), g.y(15.6f), 1.5f * u, fill)
            }
            "folder" -> {                                      // 文件夹
                p.strokeWidth = 2.6f * u
                val hf = Path().apply {
                    moveTo(g.x(3f), g.y(7f)); lineTo(g.x(3f), g.y(18f))
                    lineTo(g.x(21f), g.y(18f)); lineTo(g.x(21f), g.y(8.5f))
                    lineTo(g.x(11.5f), g.y(8.5f)); lineTo(g.x(9.5f), g.y(5.5f))
                    // close() adds the last edge from (4.5, 5.5) back down to (3, 7).
                    lineTo(g.x(4.5f), g.y(5.5f)); close()
                }
                c.drawPath(hf, p)
            }
        }
    }
}
