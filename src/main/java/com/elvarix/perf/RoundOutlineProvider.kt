/*
 * Gives a view a full-size rounded outline whose corner radius is 28% of its width, e.g. 28 px at
 * 100 px wide.
 */
package com.elvarix.perf

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        o.setRoundRect(0, 0, v.width, v.height, v.width * 0.28f)
    }
}
