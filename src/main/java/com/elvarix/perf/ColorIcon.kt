/*
 * Draws one of a fixed set of filled icons, picked by the kind string, using only Canvas calls on
 * a 24-point grid sized from iconDp and screen density. Each onDraw first resets the shared
 * paints: fill takes the tint or the kind's default color, and stroke becomes white at 2 grid
 * points. The kind's branch then layers its shapes in order, so later shapes cover earlier ones.
 * Branches may change paint color, alpha and width freely because the next draw resets them. The
 * flame outline comes from the scaled curve helper at the bottom.
 */
package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * 彩色填充图标，无外部 svg。
 * 画在 24×24 网格上，按 iconDp 等比缩放为像素。
 */
class ColorIcon(ctx: Context, private val kind: String, private val iconDp: Float) : View(ctx) {
    /**
     * Pixels per dp; onDraw multiplies iconDp by it, so the icon size is given in dp.
     */
    private val density = ctx.resources.displayMetrics.density
    // 网格映射在 Grid：x/y/r/unit。
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used for line marks such as checks, arrows and pins; round caps and joins keep ends and
     * corners soft at any scale.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Overrides the per-kind default color when set, and null falls back to the table in onDraw;
     * assigning it invalidates, so the new color shows on the next draw.
     */
    var tint: Int? = null
        set(v) { field = v; invalidate() }

    override fun onDraw(c: Canvas) {
        // iconDp is converted to pixels before the grid is sized, e.g. iconDp 24 at density 2.75
        // passes 66 px.
        val g = gridOf(this, iconDp * density)
        val unit = g.unit // 1 网格点的像素值，线宽按此等比缩放

        // A kind not listed here gets the else color, but the when below has no else branch, so
        // such a kind paints nothing.
        fun defaultColor(k: String) = when (k) {
            "flame" -> "#FF5A4F"
            "shield" -> "#2DC26B"
            "folder" -> "#FFB020"
            "phone" -> "#5B7BF5"
            "memory" -> "#8B6CF0"
            "export" -> "#13B5C8"
            "battery" -> "#2DC26B"
            "link" -> "#1E88FF"
            "chip" -> "#5B7BF5"
            "info" -> "#8E8E93"
            "chev" -> "#C4C4C8"
            "window" -> "#6A7CF6"
            "term" -> "#7B61E8"
            "thermo" -> "#2E9E55"
            else -> "#8E8E93"
        }
        val col = tint ?: Color.parseColor(defaultColor(kind))
        // Setting the color also sets alpha from col, which undoes any alpha a branch left on this
        // paint in a previous draw.
        fillPaint.color = col
        strokePaint.color = Color.WHITE
        // Stroke width scales with the grid (2 points is 2 × unit pixels), and several branches
        // override it.
        strokePaint.strokeWidth = 2f * unit

        when (kind) {
            "flame" -> {
                // 火焰：主体 + 内芯（白内芯置于最上层画）
                c.drawPath(flame(g, 1f, 0f), fillPaint)
                fillPaint.color = Color.WHITE
                fillPaint.alpha = 120 // 内芯约 0.47 不透明度
                // The core is the same curve at 0.45 scale pushed down 3.2 points, so it sits
                // inside the lower body.
                c.drawPath(flame(g, 0.45f, 3.2f), fillPaint)
            }
            "shield" -> {
                // Shield outline: straight top shoulders, then two quadratic curves meeting at the
                // bottom point (12, 21.5).
                val sh = Path().apply {
                    moveTo(g.x(12f), g.y(2.5f))
                    lineTo(g.x(20f), g.y(5.5f))
                    lineTo(g.x(20f), g.y(11f))
                    quadTo(g.x(20f), g.y(18.5f), g.x(12f), g.y(21.5f))
                    quadTo(g.x(4f), g.y(18.5f), g.x(4f), g.y(11f))
                    lineTo(g.x(4f), g.y(5.5f))
                    close()
                }
                c.drawPath(sh, fillPaint)
                // The check mark is drawn slightly thicker than the default 2 points.
                strokePaint.strokeWidth = 2.2f * unit
                val ck = Path().apply {
                    moveTo(g.x(8.6f), g.y(12f)); lineTo(g.x(11f), g.y(14.4f)); lineTo(g.x(15.6f), g.y(9.6f))
                }
                c.drawPath(ck, strokePaint)
            }
            "folder" -> {
                // Back panel with the tab; its bottom edge at y 12 is later covered by the front
                // panel, which starts at 9.6.
                val f = Path().apply {
                    moveTo(g.x(3f), g.y(7.5f))
                    quadTo(g.x(3f), g.y(5f), g.x(5.5f), g.y(5f))
                    lineTo(g.x(9.5f), g.y(5f))
                    lineTo(g.x(11.5f), g.y(7.2f))
                    lineTo(g.x(18.5f), g.y(7.2f))
                    quadTo(g.x(21f), g.y(7.2f), g.x(21f), g.y(9.7f))
                    lineTo(g.x(21f), g.y(12f))
                    lineTo(g.x(3f), g.y(12f))
                    close()
                }
                c.drawPath(f, fillPaint)
                // The front panel uses a second fixed color regardless of tint and overlaps the
                // back panel from y 9.6 down to 19.5.
                fillPaint.color = Color.parseColor("#FFC94D")
                c.drawRoundRect(g.r(3f, 9.6f, 21f, 19.5f), 2.5f * unit, 2.5f * unit, fillPaint)
            }
            "phone" -> {
                c.drawRoundRect(g.r(6.5f, 2f, 17.5f, 22f), 3f * unit, 3f * unit, fillPaint)
                fillPaint.color = Color.WHITE
                // The screen is translucent white (90 of 255), so the body color shows through it.
                fillPaint.alpha = 90
                c.drawRoundRect(g.r(8.2f, 4.2f, 15.8f, 17.6f), 1.4f * unit, 1.4f * unit, fillPaint)
                // Only alpha is raised back to opaque, so the color stays white for the bottom
                // button.
                fillPaint.alpha = 255
                c.drawRoundRect(g.r(10.5f, 19f, 13.5f, 20.2f), 0.6f * unit, 0.6f * unit, fillPaint)
            }
            "memory" -> {
                // 芯片
                c.drawRoundRect(g.r(2.5f, 6.5f, 21.5f, 16.5f), 2.2f * unit, 2.2f * unit, fillPaint)
                // 引脚
                for (x in floatArrayOf(6.5f, 10f, 13.5f, 17f)) {
                    // Each pin is 1.6 points wide, centered on x, and starts at 16, inside the
                    // body's bottom edge at 16.5, so it joins the body.
                    c.drawRoundRect(g.r(x - 0.8f, 16f, x + 0.8f, 19.5f), 0.6f * unit, 0.6f * unit, fillPaint)
                }
                // 内部条（白）
                fillPaint.color = Color.WHITE
                for (x in floatArrayOf(7f, 12f, 17f)) {
                    // White bars are 3.2 points wide; with centers 5 apart they leave 1.8-point
                    // gaps between them.
                    c.drawRoundRect(g.r(x - 1.6f, 9.5f, x + 1.6f, 13.5f), 0.8f * unit, 0.8f * unit, fillPaint)
                }
            }
            "export" -> {
                c.drawRoundRect(g.r(3f, 3f, 21f, 21f), 5f * unit, 5f * unit, fillPaint)
                // 向上箭头
                c.drawLine(g.x(12f), g.y(15.5f), g.x(12f), g.y(7.5f), strokePaint)
                // Both arrowhead strokes end at y 7.3, just above the shaft top at 7.5, so their
                // round caps merge into one point.
                c.drawLine(g.x(8.8f), g.y(10.5f), g.x(12f), g.y(7.3f), strokePaint)
                c.drawLine(g.x(15.2f), g.y(10.5f), g.x(12f), g.y(7.3f), strokePaint)
                // 托盘
                c.drawLine(g.x(7.5f), g.y(16.8f), g.x(16.5f), g.y(16.8f), strokePaint)
            }
            "battery" -> {
                c.drawRoundRect(g.r(2.5f, 7f, 19.5f, 17f), 3f * unit, 3f * unit, fillPaint)
                // The terminal starts at x 20, leaving a 0.5-point gap after the body's right edge
                // at 19.5.
                c.drawRoundRect(g.r(20f, 10f, 22f, 14f), 1f * unit, 1f * unit, fillPaint)
                // 闪电
                strokePaint.strokeWidth = 1.8f * unit
                // The lightning bolt is an open zigzag of three strokes, not a filled shape.
                val z = Path().apply {
                    moveTo(g.x(11.8f), g.y(8.8f)); lineTo(g.x(9f), g.y(12.3f)); lineTo(g.x(12.4f), g.y(12.3f)); lineTo(g.x(10.2f), g.y(15.4f))
                }
                c.drawPath(z, strokePaint)
            }
            "window" -> {
                c.drawRoundRect(g.r(3f, 4f, 21f, 20f), 4f * unit, 4f * unit, fillPaint)
                fillPaint.color = Color.parseColor("#FFD25A")
                // The inner rectangle and the white dot use fixed colors whatever the tint.
                c.drawRoundRect(g.r(6f, 7.5f, 14f, 11.1f), 1.8f * unit, 1.8f * unit, fillPaint)
                fillPaint.color = Color.WHITE
                c.drawCircle(g.x(17.5f), g.y(7f), 2f * unit, fillPaint)
            }
            "thermo" -> {
                c.drawRoundRect(g.r(9.2f, 2.5f, 14.8f, 16f), 2.8f * unit, 2.8f * unit, fillPaint)
                // The bulb circle (radius 4.6) overlaps the tube's lower end at 16, so the two
                // read as one shape.
                c.drawCircle(g.x(12f), g.y(16.8f), 4.6f * unit, fillPaint)
                strokePaint.strokeWidth = 1.8f * unit
                // A white stroke runs down the tube into the bulb and ends under the white dot
                // drawn next.
                c.drawLine(g.x(12f), g.y(8f), g.x(12f), g.y(15f), strokePaint)
                fillPaint.color = Color.WHITE
                c.drawCircle(g.x(12f), g.y(16.8f), 1.9f * unit, fillPaint)
            }
            "link" -> {
                // The link is drawn as outlines only, so the stroke paint takes the icon color
                // instead of white.
                strokePaint.color = col
                strokePaint.strokeWidth = 2.6f * unit
                // save and restore bracket the −45° rotation about the grid center, so the canvas
                // is left unrotated after this branch.
                c.save()
                c.rotate(-45f, g.x(12f), g.y(12f))
                c.drawRoundRect(g.r(3.5f, 8.8f, 14f, 15.2f), 3.2f * unit, 3.2f * unit, strokePaint)
                // The two outlines overlap between x 10 and 14, which interlocks the links.
                c.drawRoundRect(g.r(10f, 8.8f, 20.5f, 15.2f), 3.2f * unit, 3.2f * unit, strokePaint)
                c.restore()
            }
            "info" -> {
                c.drawCircle(g.x(12f), g.y(12f), 9.5f * unit, fillPaint)
                strokePaint.strokeWidth = 2.2f * unit
                // The stem runs from y 11 to 16.5, with the dot at 7.8 above it.
                c.drawLine(g.x(12f), g.y(11f), g.x(12f), g.y(16.5f), strokePaint)
                fillPaint.color = Color.WHITE
                c.drawCircle(g.x(12f), g.y(7.8f), 1.4f * unit, fillPaint)
            }
            "term" -> {
                c.drawRoundRect(g.r(3f, 4f, 21f, 20f), 4f * unit, 4f * unit, fillPaint)
                // The prompt chevron and the underscore after it are white strokes on the filled
                // body.
                val pr = Path().apply {
                    moveTo(g.x(7.5f), g.y(9.5f)); lineTo(g.x(10.5f), g.y(12f)); lineTo(g.x(7.5f), g.y(14.5f))
                }
                c.drawPath(pr, strokePaint)
                c.drawLine(g.x(12.5f), g.y(15f), g.x(16.5f), g.y(15f), strokePaint)
            }
            "chip" -> {
                // Pins use the icon color, so the stroke paint is recolored from white.
                strokePaint.color = col
                strokePaint.strokeWidth = 2f * unit
                // 引脚
                for (t in floatArrayOf(9f, 15f)) {
                    c.drawLine(g.x(t), g.y(2.5f), g.x(t), g.y(5f), strokePaint)
                    c.drawLine(g.x(t), g.y(19f), g.x(t), g.y(21.5f), strokePaint)
                    c.drawLine(g.x(2.5f), g.y(t), g.x(5f), g.y(t), strokePaint)
                    c.drawLine(g.x(19f), g.y(t), g.x(21.5f), g.y(t), strokePaint)
                }
                // The body is drawn after the pins so it covers their inner round caps at 5 and
                // 19.
                c.drawRoundRect(g.r(5f, 5f, 19f, 19f), 3.2f * unit, 3.2f * unit, fillPaint)
                fillPaint.color = Color.WHITE
                // The inner square is white at 110 of 255, which lightens the body beneath it.
                fillPaint.alpha = 110
                c.drawRoundRect(g.r(9f, 9f, 15f, 15f), 1.5f * unit, 1.5f * unit, fillPaint)
            }
            "chev" -> {
                // 向右箭头
                strokePaint.color = col
                strokePaint.strokeWidth = 1.8f * unit
                val ch = Path().apply {
                    moveTo(g.x(9f), g.y(5f)); lineTo(g.x(16f), g.y(12f)); lineTo(g.x(9f), g.y(19f))
                }
                c.drawPath(ch, strokePaint)
            }
        }
    }

    /**
     * Builds the flame outline scaled about (12, 12) and shifted down. With scale 0.45 and dy 3.2,
     * the tip at y 2 maps to 12 + 3.2 + (2 − 12) × 0.45 = 10.7, the base at 21.5 maps to about
     * 19.5, and x 19 maps to 15.15. Scale 1 with dy 0 gives the plain grid curve.
     */
    private fun flame(g: Grid, scale: Float, dy: Float): Path = Path().apply {
        // 以 12,12 为中心缩放、再下移 dy 的火焰曲线
        fun x(v: Float) = g.x(12f + (v - 12f) * scale)
        fun y(v: Float) = g.y(12f + dy + (v - 12f) * scale)
        moveTo(x(12f), y(2f))
        // The right side curves from the tip out to x 19 and down. The next curves close the round
        // base, rise on the left, and dip inward at (11, 11.4) before returning to the tip.
        cubicTo(x(13.5f), y(6f), x(19f), y(8.5f), x(19f), y(14f))
        cubicTo(x(19f), y(18.4f), x(15.9f), y(21.5f), x(12f), y(21.5f))
        cubicTo(x(8.1f), y(21.5f), x(5f), y(18.4f), x(5f), y(14f))
        cubicTo(x(5f), y(10.8f), x(7f), y(8.8f), x(8.5f), y(7.6f))
        cubicTo(x(8.8f), y(10f), x(10f), y(11f), x(11f), y(11.4f))
        cubicTo(x(10.6f), y(8f), x(11f), y(4.5f), x(12f), y(2f))
        close()
    }
}
