/*
 * Turns a horizontal fling into a tab change on activity. A fling counts only when dx reaches
 * activity.dp(70), is at least 1.6 times dy, and vx reaches activity.dp(400).
 */
package com.elvarix.perf

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

class SwipeListener(private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.rawX - e1.rawX; val dy = e2.rawY - e1.rawY
        if (abs(dx) < activity.dp(70) || abs(dx) < abs(dy) * 1.6f || abs(vx) < activity.dp(400)) return false
        // 手指左滑(dx<0)=翻到下一个 tab;右滑=上一个
        val target = if (dx < 0) activity.tab + 1 else activity.tab - 1
        // There is no wrap-around: past the first or last page the fling returns false and is left
        // unhandled.
        if (target < 0 || target >= activity.pages.size) return false
        activity.showTab(target); return true
    }
}
