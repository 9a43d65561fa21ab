package com.elvarix.perf

import android.graphics.RectF

// Grid-based layout: positions are given in grid units and mapped to pixels
private class Grid(val left: Float, val top: Float, val unit: Float) {
    fun x(v: Float) = left + v * unit
    fun y(v: Float) = top + v * unit
    /**
     * Takes corners in grid units, so with unit 8, (0,0,2,1) spans 16 by 8 pixels.
     */
    fun r(x1: Float, y1: Float, x2: Float, y2: Float) =
        RectF(x(x1), y(y1), x(x2), y(y2))
}
