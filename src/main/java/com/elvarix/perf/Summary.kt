package com.elvarix.perf

// 一次录制的结果；file 为空表示时长不足、未保存
data class Summary(
    val seconds: Int,
    val validSeconds: Int,
    val avgFps: Double,
    val low1: Double,
    val avgPower: Double,
    val jank: Int,
    val bigJank: Int,
    val stutter: Double,
    val gaps: Int,
    val file: String,
)
