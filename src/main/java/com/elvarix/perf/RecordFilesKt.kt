@file:JvmName("RecordFilesKt")

package com.elvarix.perf

import java.io.File

/** 低 pct% 均帧率：取 FPS 最低的 pct%（至少 1 个）样本求平均。样本太少（<10）无意义→null。 */
fun lowSecOf(fps: List<Float>, pct: Int): Double? {
    if (fps.size < 10) return null
    val sorted = fps.sorted()
    // Example: 250 samples at pct 1 give k=2; 50 samples give 0, raised to 1.
    val k = maxOf(1, sorted.size * pct / 100)
    return sorted.take(k).map { it.toDouble() }.average()
}

// 从 timeline.csv 取 fpsState 为 VALID 的逐秒 FPS
internal fun secFpsOf(dir: File): List<Float>? {
    val tl = File(dir, "timeline.csv"); if (!tl.exists()) return null
    return try {
        val ls = tl.readLines(); if (ls.isEmpty()) return null
        // Columns are found by header name, so their order may change; fields are split on plain
        // commas.
        val h = ls[0].split(','); val fi = h.indexOf("fps"); val si = h.indexOf("fpsState")
        if (fi < 0 || si < 0) return null
        ls.drop(1).mapNotNull { ln ->
            val c = ln.split(',')
            // Rows that are too short, not VALID, or unparsable are skipped.
            if (c.getOrNull(si) == "VALID") c.getOrNull(fi)?.toFloatOrNull() else null
        }
    } catch (e: Exception) { null }
}
