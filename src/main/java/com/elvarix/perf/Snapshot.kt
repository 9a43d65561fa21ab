/*
 * Turns the daemon's line-based sample() text into one Snapshot of per-core frequencies and online
 * flags, temperatures, and GPU and DDR readings. It adds battery power and level read from
 * Android. Per-core load needs two readings: each Snapshot keeps its raw ticks, and parse compares
 * them with the previous Snapshot passed in.
 */
package com.elvarix.perf

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.abs

/** One sample() reading: CPU per core, temperatures (°C), GPU, DDR, and the battery from Android. */
class Snapshot(
    val curMhz: IntArray,
    val maxMhz: IntArray,
    val online: BooleanArray,
    val load: DoubleArray,             // 单核负载 %，<0 未知
    val cpuT: Double?,
    val gpuT: Double?,
    val ddrT: Double?,
    val batT: Double?,
    val shellT: Double?,
    val gpuBusy: Int,                  // %，-1 未知
    val gpuMhz: Int,                   // -1 未知
    val ddrMhz: Int,                   // <=0 未知
    val powerW: Double?,               // 无符号瓦数
    val plugged: Boolean,
    val level: Int?,                   // 电量 %
    private val ticks: Map<Int, LongArray>,  // 核 → (总 ticks, 空闲 ticks)，下次算负载用
) {
    companion object {
        /** Parses sample() text; the load of each core is the change in ticks since [prev]. */
        fun parse(text: String, prev: Snapshot?, ctx: Context): Snapshot {
            // Sorted by core id, so every per-core array lists cores in id order.
            val cores = sortedMapOf<Int, List<Long>>()
            val ticks = HashMap<Int, LongArray>()
            val temps = HashMap<String, Double>()
            var gpu = listOf(-1L, -1L)
            var ddrKhz = -1L
            for (line in text.lines()) {
                val f = line.trim().split(' ')
                // The fields after the first, as numbers; any that can't be parsed become -1.
                val n = f.drop(1).map { it.toLongOrNull() ?: -1L }
                val core = f[0].toIntOrNull()
                when {
                    // Lines are classified by field count: a core number with three values gives
                    // cur, max and online, and with two values it gives total and idle ticks.
                    core != null && f.size == 4 -> cores[core] = n          // 核 cur max online（kHz）
                    core != null && f.size == 3 -> ticks[core] = longArrayOf(n[0], n[1])
                    f[0] == "gpu" && f.size == 3 -> gpu = n
                    f[0] == "ddrfreq" && f.size == 3 -> ddrKhz = n[0]
                    // Any other two-field line is a zone in milli-degrees, so 45000 is 45.0. Every
                    // cpu-* zone shares the key "cpu" and every gpu-* zone shares "gpu", and the
                    // highest value wins.
                    f.size == 2 && n[0] != -1L -> {                          // 温区：取同类最高
                        val k = if (f[0].startsWith("cpu-")) "cpu" else if (f[0].startsWith("gpu-")) "gpu" else f[0]
                        temps[k] = maxOf(temps[k] ?: -999.0, n[0] / 1000.0)
                    }
                }
            }
            val ids = cores.keys.toList()
            // Load is busy ticks over total ticks since prev, so 200 total and 50 idle gives 75%.
            // No prev, no ticks, or no change in the total gives -1.
            val load = DoubleArray(ids.size) { i ->
                val now = ticks[ids[i]]; val old = prev?.ticks?.get(ids[i])
                val sum = if (now != null && old != null) now[0] - old[0] else 0L
                if (sum > 0) 100.0 * (sum - (now!![1] - old!![1])) / sum else -1.0
            }
            // The null receiver returns the sticky battery intent without registering anything.
            val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // Int.MIN_VALUE marks the current reading as unavailable.
            val ua = (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: Int.MIN_VALUE
            val mv = bat?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
            val lv = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // kHz values are divided by 1000 to get MHz, and a core is online when its value is 1.
            // For power, 500000 µA at 4000 mV gives 2.0 W; a level of 45 on a scale of 100 gives
            // 45%.
            return Snapshot(
                IntArray(ids.size) { (cores[ids[it]]!![0] / 1000).toInt() },
                IntArray(ids.size) { (cores[ids[it]]!![1] / 1000).toInt() },
                BooleanArray(ids.size) { cores[ids[it]]!![2] == 1L },
                load,
                temps["cpu"], temps["gpu"], temps["ddr"], temps["battery"], temps["tz_shell"],
                gpu[0].toInt(), gpu[1].toInt(),
                if (ddrKhz > 0) (ddrKhz / 1000).toInt() else -1,
                // |µA| × mV / 1e9 = W
                if (mv > 0 && ua != Int.MIN_VALUE) abs(ua.toLong()) * mv / 1e9 else null,
                (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
                if (lv >= 0 && scale > 0) lv * 100 / scale else null,
                ticks,
            )
        }
    }
}
