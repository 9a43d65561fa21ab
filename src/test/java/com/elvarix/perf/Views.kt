package com.elvarix.perf

import android.view.View
import android.view.ViewGroup

// 测试用：v 与其全部子孙，先序
fun tree(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())
