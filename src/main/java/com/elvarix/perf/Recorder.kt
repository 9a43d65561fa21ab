/*
 * Records one performance session as CSV files under the app's files directory. Frame timestamps
 * arrive in batches through onFrames and are counted per second of session time, with each
 * frame-to-frame interval held until its second closes. tick closes every second that a later
 * frame has passed; each close writes one set of rows built from the interval list, the count and
 * whatever snap and threads hold at that moment. stop closes the remaining seconds and the
 * writers, computes the summary, and, for long enough sessions, writes session files and exports
 * the CSVs as a zip, so it must come last.
 */
package com.elvarix.perf

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Records one session. The fast path is [onFrames]/[tick]; the slower [snap]/[threads]
 * sources are consumed when a second closes.
 */
class Recorder(
    private val ctx: Context,
    val game: String,
    val pkg: String,
    private val device: String,
    private val sysVer: String,
    @Volatile var limitSec: Int,
) {
    companion object {
        /**
         * stop deletes the whole session directory and exports nothing when fewer seconds than
         * this have closed.
         */
        const val MIN_SECONDS = 10
    }

    val startWall = System.currentTimeMillis()
    private val startNs = System.nanoTime()
    val dir = File(ctx.filesDir, "rec_$startWall").apply { mkdirs() }

    @Volatile
    var closed = 0
        private set

    /**
     * Read once per second close, so only the value current at that moment lands in the rows;
     * while it is null the sensor columns stay empty.
     */
    @Volatile var snap: Snapshot? = null
    @Volatile var res: String? = null
    @Volatile var threads: List<ThreadStat>? = null

    /**
     * First non-null snapshot seen at a close; stop uses it to write the cluster layout.
     */
    private var firstSnap: Snapshot? = null

    private val ftW =
        BufferedWriter(
            OutputStreamWriter(
                File(dir, "frame_times.csv").outputStream(),
                Charsets.UTF_8,
            ),
            8192,
        ).apply {
            write("eventTimeMillis,timeOffsetMillis,frameIndex,frameTimeNanos\n")
        }

    private val tlW =
        BufferedWriter(
            OutputStreamWriter(
                File(dir, "timeline.csv").outputStream(),
                Charsets.UTF_8,
            ),
            8192,
        ).apply {
            write("timeOffsetMillis,fps,fpsState,powerW,cpuTemperatureCelsius,gpuTemperatureCelsius,ddrTemperatureCelsius,batteryTemperatureCelsius,shellTemperatureCelsius,gpuLoadPercent,gpuFrequencyMhz,batteryCapacity,ddrFrequency,ddrClockMhz\n")
        }

    private val cfW =
        BufferedWriter(
            OutputStreamWriter(
                File(dir, "cpu_cluster_frequency_samples.csv").outputStream(),
                Charsets.UTF_8,
            ),
            8192,
        ).apply {
            write("timeOffsetMillis,clusterIndex,currentFreqMhz\n")
        }

    private val ccW =
        BufferedWriter(
            OutputStreamWriter(
                File(dir, "cpu_core_samples.csv").outputStream(),
                Charsets.UTF_8,
            ),
            8192,
        ).apply {
            write("timeOffsetMillis,coreIndex,loadPercent,isOnline\n")
        }

    private val thW =
        BufferedWriter(
            OutputStreamWriter(
                File(dir, "thread_samples.csv").outputStream(),
                Charsets.UTF_8,
            ),
            8192,
        ).apply {
            write("timeOffsetMillis,tid,loadPercent,core,cpusAllowed,threadName\n")
        }

    var nextResSec = 3
    var gaps = 0
        private set
    /**
     * Timestamp of the newest accepted frame; 0 until the first one, which keeps tick idle.
     */
    private var lastT = 0L
    /**
     * Previous frame's timestamp, or 0 when the interval chain is broken so the next frame starts
     * a new chain without an interval.
     */
    private var prevT = 0L

    private val counts = HashMap<Int, Int>()
    private val pending = HashMap<Int, ArrayList<Long>>() // 逐帧间隔暂存，等该秒收盘再写出
    private val badSec = HashSet<Int>()                  // 断帧涉及的秒，标记为 GAP
    private var frameTimes = LongArray(1 shl 16)
    private var nFrames = 0
    private var totalNs = 0L
    private var jank = 0
    private var bigJank = 0
    private var jankNs = 0L   // 卡顿间隔的累计耗时
    private val last3 = LongArray(3)
    private var n3 = 0    // last3 已填入的个数，满3个才判定卡顿

    private val secFps = ArrayList<Int>()
    private val secPower = ArrayList<Double>()
    private val secPowerSigned = ArrayList<Double>()

    /**
     * Whole seconds since start, e.g. startNs + 2.5e9 gives 2; values up to one second before
     * start truncate to 0.
     */
    private fun secOf(t: Long) = ((t - startNs) / 1_000_000_000L).toInt()

    /** Handles a frame batch. */
    fun onFrames(
        times: List<Long>,
        gap: Boolean,
        cut: Boolean,
    ) {
        // A gap or cut breaks the interval chain; a gap also marks every second from the last
        // frame's to the new batch's first frame's as GAP, e.g. seconds 4 through 7 when they lie
        // in 4 and 7.
        if ((gap || cut) && prevT > 0 && times.isNotEmpty()) {
            if (gap) {
                gaps++
                for (sec in maxOf(0, secOf(prevT))..secOf(times.first()))
                    badSec.add(sec) // 断帧跨过的整秒全部作废
            }
            prevT = 0
        }
        // A cut with an empty batch still breaks the chain.
        if (cut && times.isEmpty())
            prevT = 0
        for (t in times) {
            // Timestamps not after the previous one are dropped, so overlapping batches add no
            // duplicate frames.
            if (t <= prevT)
                continue
            // Pre-start frames only seed prevT, so the first in-session frame still gets an
            // interval.
            if (t < startNs) { // frame from before the session started
                prevT = t
                continue
            }
            val sec = secOf(t)
            counts[sec] = (counts[sec] ?: 0) + 1
            if (prevT > 0)
                // An interval belongs to the second of the later frame.
                pending.getOrPut(sec) { ArrayList() }.add(t - prevT)
            prevT = t
            lastT = t
        }
    }

    /** Closes every second that has fully elapsed up to the latest frame. */
    @Throws(IOException::class)
    fun tick() {
        // Second k closes once lastT reaches its end: with lastT at startNs + 3.2e9, seconds 0, 1
        // and 2 close. A second without frames closes as PAUSED only after a later frame arrives.
        while (lastT > 0 && startNs + (closed + 1) * 1_000_000_000L <= lastT)
            closeSecond(closed++)
    }

    private fun fmt(v: Double?) = if (v == null) "" else "%.1f".format(Locale.US, v)

    @Throws(IOException::class)
    private fun closeSecond(k: Int) {
        // Rows are stamped at the last millisecond of the second, e.g. 2999 for k = 2.
        val at = k * 1000L + 999
        val atWall = startWall + at
        val fps = counts.remove(k) ?: 0
        val ivs = pending.remove(k)
        // GAP wins over PAUSED, so a broken second with no frames is still GAP.
        val state = when {
            k in badSec -> "GAP"
            fps == 0 -> "PAUSED"
            else -> "VALID"
        }

        // frame_times.csv 写该秒的逐帧间隔
        if (ivs != null) {
            var fi = 0
            for (iv in ivs) {
                // All intervals of one second share its stamp; the frame index restarts at 0 each
                // second.
                ftW.write("$atWall,$at,$fi,$iv\n")
                addFrameTime(iv)
                fi++
            }
        }

        val s = snap
        if (firstSnap == null && s != null)
            firstSnap = s

        // Power is written negative when unplugged. In the timeline row, GPU busy is divided by
        // 100 into a fraction and negative readings leave it blank, and the DDR frequency column
        // holds twice the DDR clock.
        val power = s?.powerW?.let { w ->
            "%.4f".format(Locale.US, if (s.plugged) w else -w)
        } ?: ""

        // timeline.csv: one row per second
        tlW.write(
            "$at,$fps,$state,$power,${fmt(s?.cpuT)},${fmt(s?.gpuT)},${fmt(s?.ddrT)},${fmt(s?.batT)},${fmt(s?.shellT)},${
                if (s != null && s.gpuBusy >= 0) "%.3f".format(Locale.US, s.gpuBusy / 100.0) else ""
            },${
                if (s != null && s.gpuMhz >= 0) s.gpuMhz else ""
            },${
                s?.level ?: ""
            },${
                if (s != null && s.ddrMhz > 0) s.ddrMhz * 2 else ""
            },${
                if (s != null && s.ddrMhz > 0) s.ddrMhz else ""
            }\n",
        )

        if (s != null) {
            // Each cluster's frequency is the highest current MHz among its online cores, or 0
            // when none is online.
            clusters(s).forEachIndexed { ci, (lo, hi) ->
                var f = 0
                for (c in lo..hi)
                    if (s.online[c])
                        f = maxOf(f, s.curMhz[c])
                cfW.write("$at,$ci,$f\n")
            }
            // Core load is written as a fraction of 1 and left blank for offline cores or negative
            // readings.
            for (c in s.curMhz.indices) {
                val ld = s.load[c]
                val ldStr =
                    if (s.online[c] && ld >= 0) "%.3f"
                        .format(Locale.US, ld / 100.0) else ""
                ccW.write("$at,$c,$ldStr,${s.online[c]}\n")
            }
        }

        // At most 20 threads; the loop stops at the first load under 0.05. Commas in names become
        // spaces so the CSV columns hold.
        threads?.take(20)?.let { top ->
            for (t in top) {
                if (t.load < 0.05)
                    break
                val load = "%.1f".format(Locale.US, t.load)
                thW.write("$at,${t.tid},$load,${t.core},${t.allowed},${t.name.replace(',', ' ')}\n")
            }
        }

        // Every closed second is added, so PAUSED and GAP seconds pull the average down with their
        // counts.
        secFps.add(fps)
        if (s != null) {
            val absPower = s.powerW
            if (absPower != null) {
                secPower.add(absPower)
                // Signed power is positive while plugged and negative otherwise.
                secPowerSigned.add(if (!s.plugged) -absPower else absPower)
            }
        }
        // Writers flush every fifth second (k = 4, 9, 14 …), bounding what a crash loses.
        if (k % 5 == 4) {
            ftW.flush()
            tlW.flush()
            cfW.flush()
            ccW.flush()
            thW.flush()
        }
    }

    /**
     * Appends the interval and judges jank once three earlier intervals exist: it must exceed
     * twice their mean and 83.33 ms, and above 125 ms it also counts as big jank. After three 16.7
     * ms frames, 100 ms is jank and 150 ms is both.
     */
    private fun addFrameTime(iv: Long) {
        if (nFrames == frameTimes.size)
            // Capacity doubles when full.
            frameTimes = frameTimes.copyOf(nFrames shl 1)
        frameTimes[nFrames++] = iv
        totalNs += iv
        if (n3 == 3) {
            val baseline = (last3[0] + last3[1] + last3[2]) / 3.0
            if (iv > baseline * 2.0) {
                if (iv > 125_000_000L) { // >125ms
                    bigJank++
                    jank++
                    jankNs += iv
                } else if (iv > 83_333_333L) {
                    jank++
                    jankNs += iv
                }
            }
        }
        // The window slides after every interval, jank ones included.
        last3[0] = last3[1]
        last3[1] = last3[2]
        last3[2] = iv
        if (n3 < 3)
            n3++
    }

    /**
     * Groups consecutive cores sharing a max frequency: [1800, 1800, 2400, 3000] gives (0,1),
     * (2,2), (3,3). An empty array gives no clusters.
     */
    private fun clusters(s: Snapshot): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var lo = 0
        for (i in 1..s.maxMhz.size)
            if (i == s.maxMhz.size || s.maxMhz[i] != s.maxMhz[lo]) {
                out.add(lo to (i - 1))
                lo = i
            }
        return out
    }

    /** Closes the sinks, writes the session files, exports their zip and returns the summary. */
    @Throws(IOException::class)
    fun stop(reason: String): Summary {
        // Close the remaining complete seconds.
        while (lastT > 0 && startNs + (closed + 1) * 1_000_000_000L <= lastT)
            // Same closing rule as tick.
            closeSecond(closed++)
        // Writers are closed here, so calls that close seconds after stop fail with IOException.
        ftW.close()
        tlW.close()
        cfW.close()
        ccW.close()
        thW.close()

        // Mean of per-second counts over every closed second.
        val avg = if (secFps.isEmpty()) 0.0 else secFps.sum().toDouble() / secFps.size
        // The 1% low averages the slowest hundredth of intervals and converts to FPS: with 1000
        // frames, the 10 longest averaging 50 ms give 20. Under 100 frames it is 0.
        val low =
            if (nFrames < 100) 0.0 else {
                val sorted = frameTimes.copyOf(nFrames).also { it.sort() }
                val n = maxOf(1, nFrames / 100)
                var sum = 0.0
                for (i in nFrames - n until nFrames) sum += sorted[i]
                1e9 / (sum / n)
            }
        val power =
            if (secPower.isEmpty()) 0.0 else secPower.sum() / secPower.size
        val low1sec = lowSecOf(secFps.map { it.toFloat() }, 1)
        val powSigned =
            if (secPowerSigned.isEmpty()) 0.0 else secPowerSigned.sum() / secPowerSigned.size
        // Stutter is the share of recorded interval time spent in jank intervals, as a percent.
        val stutter = if (totalNs > 0) jankNs.toDouble() / totalNs * 100.0 else 0.0
        // Sessions shorter than MIN_SECONDS are discarded.
        if (closed < MIN_SECONDS) {
            // A short session leaves no files and returns a summary with an empty file name.
            dir.deleteRecursively()
            return Summary(closed, secFps.size, avg, low, power, jank, bigJank, stutter, gaps, "")
        }

        // End time counts closed seconds only, not the partial final second.
        val endMs = startWall + closed * 1000L
        val iso = java.text
            .SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        File(dir, "session.csv").writeText(
            "sessionId,packageName,appName,appVersionName,systemVersion,cropResolution,remark,realtimeFpsAlgorithm,preciseSamplingEnabled,startTimeMillis,startTime,endTimeMillis,endTime,durationMillis,stopReason,isActive,averageFps,averagePowerW,deviceName\n" +
                "$startWall,$pkg,$game,,$sysVer,,,SurfaceFlingerLatency,true,$startWall,${iso.format(java.util.Date(
                    startWall
                ))},$endMs,${iso.format(java.util.Date(endMs))},${closed * 1000L},$reason,false,${
                    "%.4f,%.4f".format(
                        Locale.US,
                        avg,
                        powSigned,
                    )
                },$device\n",
        )
        // Cluster info is written only if any snapshot was seen.
        firstSnap?.let { s ->
            File(dir, "cpu_cluster_info.csv").writeText(
                "clusterIndex,firstCoreIndex,lastCoreIndex,maxFreqMhz\n" +
                    clusters(s).mapIndexed { ci, (lo, hi) ->
                        "$ci,$lo,$hi,${s.maxMhz[lo]}\n"
                    }.joinToString(""),
            )
        }

        val ts = java.text
            .SimpleDateFormat("MM-dd HH.mm", Locale.US)
            .format(java.util.Date(startWall))
        // Device and game go into the zip name, so a slash in either is replaced.
        val name = "${device}_${game}_$ts.zip".replace('/', '-') // '/' is not allowed in file names
        val sum = Summary(closed, secFps.size, avg, low, power, jank, bigJank, stutter, gaps, name)
        // summary.txt stays in the session directory; only CSV files are zipped.
        File(dir, "summary.txt").writeText(
            "game=$game\n" +
                "device=$device\n" +
                "seconds=$closed\n" +
                "validSeconds=${secFps.size}\n" +
                "avgFps=%.2f\nlow1=%.2f\navgPower=%.3f\navgPowerSigned=%.3f\nstutter=%.3f\n".format(
                    Locale.US,
                    avg,
                    low,
                    power,
                    powSigned,
                    stutter,
                ) +
                low1sec?.let { "low1Sec=%.2f\n".format(Locale.US, it) }.orEmpty() +
                "jank=$jank\nbigJank=$bigJank\ngaps=$gaps\n" +
                "file=$name\n" +
                "reason=$reason\n" +
                (
                    res?.let { "res=$it\n" }
                        .orEmpty()
                ),
        )
        exportZip(name)
        return sum
    }

    @Throws(IOException::class)
    private fun exportZip(name: String) {
        // Stops without export if the directory cannot be listed.
        val files = dir.listFiles()?.filter { it.name.endsWith(".csv") } ?: return
        // Below API 29 the zip goes to the app's external files directory; from 29 on it goes
        // through MediaStore into Downloads/XFrame.
        if (Build.VERSION.SDK_INT < 29) {
            val out =
                File(ctx.getExternalFilesDir(null), name)
            out.outputStream().use { writeZip(it, files) }
            return
        }
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/XFrame")
        }
        val uri = ctx
            .contentResolver
            .insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                cv,
            ) ?: return
        // A failed insert or a null stream ends the export without error.
        ctx.contentResolver.openOutputStream(uri)?.use { writeZip(it, files) }
    }

    private fun writeZip(output: OutputStream, files: List<File>) {
        // Buffering is added only when the stream lacks it; closing the zip also closes the target
        // stream.
        ZipOutputStream(
            (output as? java.io.BufferedOutputStream)
                ?: java.io.BufferedOutputStream(output, 8192),
        ).use { zip ->
            for (file in files) {
                // Entries are flat, named only by file name.
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
