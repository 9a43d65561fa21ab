package com.elvarix.perf

// 统计项：标签、标记、数值与单位
class RenderStat(val label: String, val tag: String, val value: String, val unit: String)
