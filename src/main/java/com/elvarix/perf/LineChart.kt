package com.elvarix.perf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Scrubbable multi-series time chart drawn straight on Canvas.
 *  Tap/drag shows crosshair + dots + tooltip. Single-series charts fill under the line;
 *  multi-series charts draw colored lines whose visibility can be toggled.
 *
 *  The y-axis uses "nice" ticks from the floor up to an aligned max, with the unit shown
 *  top-left and an m:ss x-axis. */
class LineChart(ctx: Context) : View(ctx) {
    /** name / color / time (s, ascending) / value; NaN values create a gap. */
    class Line(val name: String, val color: Int, val t: FloatArray, val v: FloatArray)

    var lines = emptyList<Line>()
        private set
    private var visible = BooleanArray(0)
    private val d = resources.displayMetrics.density

    // Value-scale knobs.
    var unit = ""         // top-left unit label
    var drawUnit = true   // whether the top-left unit label is drawn
    var tipUnit: String? = null // tooltip value suffix; null = " <unit>"
    var yMinFixed: Float? = null
    var yMaxFixed: Float? = null
    var decimals = 0
    var tipDecimals = 1
    var niceStepOverride: Float? = null
    /** Anchor the floor at yMinFixed/0 and round the top up to the first of [tiers]
     *  that is ≥ data max − 3 (fallback: next multiple of 5). */
    var topAtMax = false
    /** Ceiling tiers used by [topAtMax] (first match wins). */
    var tiers: FloatArray? = null
    /** Left reservation for axis labels in dp. */
    var leftPadDp = 38f
    /** Curve stroke width in dp, all series alike. */
    var strokeDp = 1.1f
    /** Fill the container height instead of the fixed 176dp. */
    var fillHeight = false

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9A9AA2"); textSize = 9.5f*d }
    private val grid = Paint().apply { color = Color.parseColor("#E6E5EC"); strokeWidth = 1f*d }
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.1f*d; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }
    private val area = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val cross = Paint().apply { color = Color.parseColor("#8E8E93"); strokeWidth = 1f*d }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val tipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F5EFEDF5") }
    private val tipText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f*d; typeface = Typeface.DEFAULT_BOLD }

    private var tMax = 1f
    private var left = 0f; private var right = 0f
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f; private var downY = 0f
    private var scrubbing = false
    private var touchT = Float.NaN

    /** Apply [list] (first = primary). All series start visible. */
    fun set(list: List<Line>) { lines = list; visible = BooleanArray(list.size) { true }; touchT = Float.NaN; invalidate() }

    fun isVisible(i: Int) = i in visible.indices && visible[i]
    fun setVisible(i: Int, v: Boolean) { if (i in visible.indices) { visible[i] = v; invalidate() } }
    fun showAll() { visible.fill(true); invalidate() }
    fun allVisible() = visible.all { it }

    /** Copy the presentation config, the series and their visibility onto [o]. */
    fun copyTo(o: LineChart) {
        o.unit = unit; o.drawUnit = drawUnit; o.tipUnit = tipUnit
        o.yMinFixed = yMinFixed; o.yMaxFixed = yMaxFixed
        o.decimals = decimals; o.tipDecimals = tipDecimals; o.niceStepOverride = niceStepOverride
        o.topAtMax = topAtMax; o.tiers = tiers
        o.leftPadDp = leftPadDp; o.strokeDp = strokeDp
        // set() resets visibility to all true, so visibility is copied only after it. tiers is
        // shared by reference, not copied.
        o.set(lines)
        for (i in visible.indices) o.setVisible(i, visible[i])
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Under UNSPECIFIED (e.g. inside a scroll container) there is no height to fill, so the
        // fixed 176dp is used.
        val fill = fillHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && h > 0
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), if (fill) h else (176f*d).toInt())
    }

    /**
     * Truncates to whole seconds: 125.7 shows "2:05".
     */
    private fun mmss(s: Float): String = String.format(Locale.US, "%d:%02d", s.toInt()/60, s.toInt()%60)

    /** "Nice" step: 1/2/2.5/5/10 × 10^k covering range/target ticks. */
    private fun niceStep(range: Float, target: Int): Float {
        if (range <= 0f) return 1f
        val raw = range / target
        val pow = 10.0.pow(floor(log10(raw.toDouble()))).toFloat()
        val n = raw / pow
        // Example: range 37 with 4 ticks gives raw 9.25, pow 1, n 9.25, so the step is 10.
        return (if (n <= 1f) 1f else if (n <= 2f) 2f else if (n <= 2.5f) 2.5f else if (n <= 5f) 5f else 10f) * pow
    }

    override fun onDraw(c: Canvas) {
        left = leftPadDp*d; right = width - 6f*d
        val top = (if (drawUnit && unit.isNotEmpty()) 22 else 10)*d   // room for the top-left unit + max tick
        val bottom = height - 20f*d
        if (lines.isEmpty() || lines.none { it.t.isNotEmpty() }) { c.drawText("没有数据", left, top + 40f*d, text); return }
        val vis = lines.mapIndexed { i, ln -> i to ln }.filter { (i, _) -> isVisible(i) }.map { it.second }
        // Relies on ascending t, so the last sample is the series end. The floor of 1 keeps xOf
        // from dividing by zero.
        tMax = lines.maxOf { if (it.t.isNotEmpty()) it.t.last() else 1f }.coerceAtLeast(1f)
        var hi = -Float.MAX_VALUE; var lo = Float.MAX_VALUE
        for (ln in lines) for (v in ln.v) if (!v.isNaN()) { lo = min(lo, v); hi = max(hi, v) }
        // All values NaN (or no values): fall back to a 0..1 scale.
        if (lo == Float.MAX_VALUE) { hi = 1f; lo = 0f }

        // Value scale + gridline labels.
        val gridVals = mutableListOf<Float>()
        val yMin: Float; val yMax: Float; val step: Float
        if (topAtMax) {
            // Floor at yMinFixed|0, top at the first ceiling tier ≥ data-3
            // (fallback: next 5 multiple).
            yMin = yMinFixed ?: 0f
            val tierCeil = tiers?.firstOrNull { it >= hi - 3f }
            // Keep at least 5 units of range so yOf never divides by zero.
            yMax = max(yMin + 5f, tierCeil ?: (ceil(hi / 5f) * 5f))
            val s = niceStepOverride ?: niceStep(yMax - yMin, 4)
            // Stop inner ticks more than 0.6 step below the top, so the top tick never crowds the
            // one under it. With hi=47 and tiers [40,60,100], the top is 60, the step is 20 and
            // the ticks are 0, 20, 40, 60.
            var g = yMin; while (g < yMax - 0.6f * s) { gridVals.add(g); g += s }   // inner ticks; the top tick is added next
            gridVals.add(yMax)
            step = s
        } else if (yMinFixed != null && yMaxFixed != null) {
            // Fixed range: ticks from the fixed min up to the fixed max.
            yMin = yMinFixed!!; yMax = yMaxFixed!!
            step = niceStepOverride ?: niceStep(yMax - yMin, 4)
            var g = yMin; while (g <= yMax + 0.01f * step && gridVals.size < 12) { gridVals.add(g); g += step }
        } else {
            val lowV = yMinFixed ?: lo
            var highV = hi
            // A flat or single-value series would give a zero range; widen it by 1.
            if (highV <= lowV) highV = lowV + 1f
            val s = niceStepOverride ?: niceStep(highV - lowV, 4)
            step = s
            // Snap both ends outward to step multiples; if rounding collapses the top onto the
            // floor, add one step.
            yMin = yMinFixed ?: (floor(lowV / s) * s); yMax = (ceil(highV / s) * s).let { if (it <= yMin) yMin + s else it }
            // The 0.01-step tolerance absorbs float drift so the top tick is kept; the cap of 12
            // bounds the loop.
            var g = yMin; while (g <= yMax + 0.01f * s && gridVals.size < 12) { gridVals.add(g); g += s }
        }
        // Integer steps print integer labels; fractional steps get at least one decimal.
        val fmtDec = if (step >= 1f && step == floor(step)) 0 else max(1, decimals)
        fun yOf(v: Float) = bottom - (bottom - top) * ((v - yMin) / (yMax - yMin))
        gridVals.forEach { g ->
            val y = yOf(g)
            c.drawLine(left, y, right, y, grid)
            val s = if (g == floor(g)) String.format(Locale.US, "%.0f", g) else String.format(Locale.US, "%.${fmtDec}f", g)
            val tw = text.measureText(s)
            c.drawText(s, (left - tw) - 6f*d, y + 3.5f*d, text)
        }
        if (unit.isNotEmpty() && drawUnit) c.drawText(unit, max(2f*d, left - text.measureText(unit) - 6f*d), 11f*d, text)
        // x-axis ticks at 0/half/end
        listOf(0f, 0.5f, 1f).forEach { fr ->
            val s = mmss(tMax * fr); val tw = text.measureText(s); val x = xOf(tMax * fr)
            // End labels are clamped so the first may centre on the left edge and the last stays
            // inside right.
            c.drawText(s, (x - tw/2f).coerceIn(left - tw/2f, right - tw), height - 6f*d, text)
        }

        // Filled area under the curve for single-series charts.
        if (lines.size == 1 && isVisible(0)) {
            val ln = lines[0]
            area.shader = LinearGradient(0f, top, 0f, bottom,
                (ln.color and 0x00FFFFFF) or 0x40000000, ln.color and 0x00FFFFFF, Shader.TileMode.CLAMP)
            var i = 0
            while (i < ln.t.size) {
                if (ln.v[i].isNaN()) { i++; continue }
                // Each NaN-free run becomes its own closed polygon down to the baseline, so the
                // fill never bridges a gap.
                val p = Path(); var last = xOf(ln.t[i])
                p.moveTo(last, bottom)
                while (i < ln.t.size && !ln.v[i].isNaN()) { last = xOf(ln.t[i]); p.lineTo(last, yOf(ln.v[i].coerceIn(yMin, yMax))); i++ }
                p.lineTo(last, bottom); p.close()
                c.drawPath(p, area)
            }
        }

        // Lines.
        vis.forEach { ln ->
            pen.color = ln.color; pen.strokeWidth = strokeDp * d
            val p = Path(); var started = false
            for (i in ln.t.indices) {
                // Resetting started makes the next valid point a moveTo, leaving a gap across
                // NaNs.
                val v = ln.v[i]; if (v.isNaN()) { started = false; continue }
                // Out-of-range values are pinned to the plot edge instead of drawn outside it.
                val x = xOf(ln.t[i]); val y = yOf(v.coerceIn(yMin, yMax))
                if (!started) { p.moveTo(x, y); started = true } else p.lineTo(x, y)
            }
            c.drawPath(p, pen)
        }

        // Crosshair + tooltip.
        if (!touchT.isNaN()) {
            // The crosshair snaps to the first visible series' nearest sample, and every other
            // series is looked up at that same t so all dots share one x.
            val ref = vis.firstOrNull { it.t.isNotEmpty() } ?: return
            val idx = nearest(ref, touchT); if (idx < 0) return
            val t = ref.t[idx]; val x = xOf(t)
            c.drawLine(x, top, x, bottom, cross)
            data class Row(val name: String, val v: Float, val color: Int)
            val rows = lines.mapIndexedNotNull { i, ln ->
                if (!isVisible(i)) return@mapIndexedNotNull null
                val j = nearest(ln, t); val v = if (j < 0) Float.NaN else ln.v[j]
                if (!v.isNaN()) { dot.color = ln.color; val y = yOf(v.coerceIn(yMin, yMax)); c.drawCircle(x, y, 4.2f*d, dotRing); c.drawCircle(x, y, 3f*d, dot) }
                Row(ln.name, v, ln.color)
            }
            // tipUnit left null → suffix " <unit>".
            val tipLines = rows.map { r ->
                val u = tipUnit ?: (if ("" == unit) "" else " " + unit)
                val vt = if (r.v.isNaN()) "--" else String.format(Locale.US, "%.${tipDecimals}f", r.v) + u
                (if (lines.size > 1) "${r.name}  $vt" else vt) to r.color
            }
            // Two columns above 4 rows.
            val cols = if (tipLines.size <= 4) 1 else 2
            // Ceiling division: 5 rows give 2 columns of 3 rows.
            val rowsPerCol = (tipLines.size + cols - 1) / cols
            val lh = 15f*d; val pad = 8f*d
            val cw = tipLines.maxOfOrNull { tipText.measureText(it.first) } ?: 0f
            val timeStr = mmss(t)
            tipText.color = Color.parseColor("#1C1C1E")
            val tw = max(tipText.measureText(timeStr), cols*cw + (cols-1)*12*d)
            // One extra row holds the time header.
            val w = tw + 2*pad; val h = (rowsPerCol + 1)*lh + 2*pad - 3f*d
            // A tooltip wider than the plot pins to the left edge instead of inverting the clamp
            // range.
            val bx = (x - w/2f).coerceIn(left, max(left, right - w)); val by = top + 2f*d
            c.drawRoundRect(RectF(bx, by, bx + w, by + h), 10f*d, 10f*d, tipBg)
            c.drawText(timeStr, bx + pad, by + pad + 11f*d, tipText)
            tipLines.forEachIndexed { i, (s, col) ->
                val cIdx = i / rowsPerCol; val rIdx = i % rowsPerCol
                tipText.color = col
                c.drawText(s, bx + pad + cIdx*(cw + 12f*d), by + pad + 11f*d + (rIdx+1)*lh, tipText)
            }
        }
    }

    private fun xOf(t: Float) = left + (right - left) * (t / tMax)
    private fun nearest(ln: Line, t: Float): Int {
        if (ln.t.isEmpty()) return -1
        var lo = 0; var hi = ln.t.size - 1
        // Binary search needs t ascending; it ends on the first sample with t ≥ target, or the
        // last sample if none is. On t=[0,2,4] with target 3 it stops at index 2.
        while (lo < hi) { val m = (lo + hi)/2; if (ln.t[m] < t) lo = m + 1 else hi = m }
        // Prefer the earlier neighbour on a tie, so target 3 above resolves to index 1 (t=2).
        return if (lo > 0 && abs(ln.t[lo-1] - t) <= abs(ln.t[lo] - t)) lo - 1 else lo
    }

    /** Moves the crosshair to the time under x (clamped to the plot area). */
    private fun setTouch(x: Float) {
        // left and right are set only in onDraw; before the first draw both are 0.
        if (right <= left) return
        touchT = ((x - left) / (right - left)).coerceIn(0f, 1f) * tMax
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning true below consumes ACTION_DOWN, which is required to receive the later MOVE
        // and UP events.
        if (lines.isEmpty()) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; scrubbing = false }
            MotionEvent.ACTION_MOVE -> {
                // Horizontal movement past the slop ⇒ scrub and keep the parent from intercepting.
                if (!scrubbing) { val dx = abs(e.x - downX); val dy = abs(e.y - downY)
                    if (dx > slop && dx > dy) { scrubbing = true; parent?.requestDisallowInterceptTouchEvent(true) } }
                if (scrubbing) setTouch(e.x)                        // drag ⇒ scrub the tooltip
            }
            MotionEvent.ACTION_UP -> {
                if (!scrubbing && abs(e.x - downX) < slop && abs(e.y - downY) < slop) {
                    // A tap near the current crosshair closes it; elsewhere it moves/opens it.
                    val hitX = if (!touchT.isNaN() && tMax > 0f) left + (right - left) * (touchT / tMax) else Float.NaN
                    // A tap within 24dp of the crosshair hides it; a tap elsewhere moves it there.
                    if (!hitX.isNaN() && abs(hitX - e.x) < 24f * d) { touchT = Float.NaN; invalidate() } else setTouch(e.x)
                }
                // Always hand interception back to the parent when the gesture ends.
                scrubbing = false; parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> { scrubbing = false; parent?.requestDisallowInterceptTouchEvent(false) }
        }
        return true
    }
}
