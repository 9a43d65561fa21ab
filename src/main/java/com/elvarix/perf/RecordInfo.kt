/*
 * Wraps one recording folder and its parsed summary map, and turns missing or unparsable entries
 * into defaults such as 0 or a name built from the folder.
 */
package com.elvarix.perf

import java.io.File

class RecordInfo(val dir: File, val startWall: Long, val kv: Map<String, String>) {
    val game: String get() = kv["game"] ?: "未知游戏"
    val device: String get() = kv["device"] ?: ""
    /**
     * Numeric fields read as 0 when the key is absent or does not parse, the same value as a
     * recorded 0.
     */
    val seconds: Int get() = kv["seconds"]?.toIntOrNull() ?: 0
    val avgFps: Double get() = kv["avgFps"]?.toDoubleOrNull() ?: 0.0
    val low1: Double get() = kv["low1"]?.toDoubleOrNull() ?: 0.0            // 低1%
    val avgPower: Double get() = kv["avgPower"]?.toDoubleOrNull() ?: 0.0    // 平均功耗
    val powerSigned: Double get() = kv["avgPowerSigned"]?.toDoubleOrNull() ?: -avgPower  // 有符号功耗，缺省为 -avgPower
    // 懒算：summary 无 low1Sec 时从逐秒 FPS 现算
    val low1Sec: Double? by lazy { kv["low1Sec"]?.toDoubleOrNull() ?: secFpsOf(dir)?.let { lowSecOf(it, 1) } }
    val fileName: String get() = kv["file"] ?: "${dir.name}.zip"             // 导出名，缺省为目录名.zip
}
