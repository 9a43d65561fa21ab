package com.elvarix.perf

import android.graphics.RectF
import android.view.View

// Grid-based layout: positions are given in grid units and mapped to pixels
class Grid(val left: Float, val top: Float, val unit: Float) {
    fun x(v: Float) = left + v * unit
    fun y(v: Float) = top + v * unit
    /**
     * Takes corners in grid units, so with unit 8, (0,0,2,1) spans 16 by 8 pixels.
     */
    fun r(x1: Float, y1: Float, x2: Float, y2: Float) =
        RectF(x(x1), y(y1), x(x2), y(y2))
}

// 24×24 网格居中于 view：unit = sizePx / 24
fun gridOf(v: View, sizePx: Float): Grid =
    Grid((v.width - sizePx) / 2f, (v.height - sizePx) / 2f, sizePx / 24f)
