/*
 * Runs as an IShellService binder stub that executes shell commands and returns plain-text
 * snapshots of device performance state. exec sends "@threads <pkg>" and "@res" to internal
 * handlers and hands any other text to sh -c. sample builds one line-oriented report from cpufreq
 * files, /proc/stat, thermal zones (with a thermal HAL fallback) and kgsl/bus_dcvs files. frames
 * follows one SurfaceFlinger layer and reports only present timestamps newer than those it
 * reported on earlier calls, using lastPresent kept between calls. res reads the layer field that
 * frames sets, so it returns "none" until frames has picked a layer.
 */
package com.elvarix.perf

import java.io.File
import kotlin.system.exitProcess

/**
 * Shell-side service: runs shell commands and samples CPU, GPU, thermal and
 * SurfaceFlinger "present" timestamps for the foreground app.
 */
class ShellService : IShellService.Stub() {

    /**
     * Ends the whole hosting process with status 0, not just this binder object.
     */
    override fun destroy() {
        exitProcess(0)
    }

    override fun exec(cmd: String?): String {
        if (cmd.isNullOrBlank()) return ""
        // The two "@" commands never reach the shell; everything else runs through sh -c with
        // stderr merged into the returned text.
        if (cmd.startsWith("@threads ")) return threads(cmd.removePrefix("@threads ").trim())
        if (cmd == "@res") return res()
        // On a start or wait failure the exception message is returned in place of output, which
        // is the text "null" when the exception has no message.
        return try {
            val p = ProcessBuilder("sh", "-c", cmd)
                .redirectErrorStream(true)
                .start()
            // The whole output is read before waitFor, so the child cannot stall on a full pipe
            // while this thread waits for it to exit.
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            out
        } catch (e: Exception) {
            "${e.message}"
        }
    }

    // ---- sysfs sampling ----

    private fun read(path: String): String? = try {
        // Any read error gives null, which lets callers chain fallback paths with ?:.
        File(path).readText().trim()
    } catch (_: Exception) {
        null
    }

    private val cpuCount: Int by lazy {
        // "0-7" gives 7 + 1 = 8 cores; a single "0" has no '-', so the whole string is parsed and
        // gives 1; a missing file or a list such as "0-3,5" also gives 1.
        val p = read("/sys/devices/system/cpu/present") ?: "0"
        (p.substringAfterLast('-').toIntOrNull() ?: 0) + 1
    }

    /** Maps a raw thermal zone `type` to its output key, or null if it isn't tracked. */
    private fun canonical(type: String): String? {
        // The cpu pattern is tested first, so a type matching several patterns gets the cpu key.
        // For example, "cpu-1-0" stays as it is, "mtktscpu" becomes "cpu-mtktscpu", every ddr zone
        // collapses to the single key "ddr", and any other type is not tracked.
        return when {
            type matches cpuRe -> if (type.startsWith("cpu-")) type else "cpu-$type"
            type matches gpuRe -> if (type.startsWith("gpu-")) type else "gpu-$type"
            type matches ddrRe -> "ddr"
            type matches batRe -> "battery"
            type matches shellRe -> "tz_shell"
            else -> null
        }
    }
    /**
     * These patterns are declared after canonical, but canonical only runs from the lazy zones
     * list, so they are initialised before first use.
     */
    private val cpuRe = Regex("""^(cpu|mtktscpu).*""", RegexOption.IGNORE_CASE)
    private val gpuRe = Regex("""^(gpu|mtktsgpu).*""", RegexOption.IGNORE_CASE)
    private val ddrRe = Regex("""^(ddr|mtktsddr).*""", RegexOption.IGNORE_CASE)
    /**
     * The battery pattern is anchored at both ends and tz_shell is case-sensitive, so "battery_x"
     * or "TZ_SHELL" are not tracked.
     */
    private val batRe = Regex("""^(battery|mtktsbattery)$""", RegexOption.IGNORE_CASE)
    private val shellRe = Regex("""^tz_shell$""")

    // (key, path of the zone's temp file)
    private val zones: List<Pair<String, String>> by lazy {
        val out = mutableListOf<Pair<String, String>>()
        val dir = File("/sys/class/thermal")
        // The zone list is built once on first access; zones that appear later are never sampled,
        // and a missing directory gives an empty list.
        for (f in dir.listFiles() ?: emptyArray()) {
            if (!f.name.startsWith("thermal_zone")) continue
            val type = read("${f.path}/type") ?: continue
            // Several zones can share a key such as "ddr", which is why sample caches readings
            // under key plus path.
            out.add((canonical(type) ?: continue) to "${f.path}/temp")
        }
        out
    }

    // Thermal HAL state from `dumpsys thermalservice`
    private var gpuShared: Boolean? = null            // whether HAL gpu readings repeat the cpu ones; decided after 5 dumps
    private var halDumps = 0
    private var halSame = 0
    private var halEmpty = 0                          // consecutive dumps without cpu or gpu readings
    private var halUseless = false                    // set after 5 such dumps: stop asking the HAL
    /**
     * halAt is the time of the last dumpsys attempt; halGoodAt is the last time it produced any
     * lines.
     */
    private var halAt = 0L
    private var halGoodAt = 0L
    private var halCache = ""

    /**
     * Values from -199 to 199 are taken as whole degrees: "45" gives 45000, while "45000" stays
     * 45000. Zero, unparsable text and results outside -39999..199999 (for example 250000) give
     * null.
     */
    private fun milliC(v: String?): Long? {
        var n = v?.trim()?.toLongOrNull() ?: return null
        if (n == 0L) return null
        if (n in -199..199) n *= 1000
        return if (n in -39_999..199_999) n else null
    }

    /** Temperatures reported by the thermal HAL, one "<key> <milli °C>" line each. Cached for 3 s. */
    private fun halTemps(): String {
        val now = System.currentTimeMillis()
        if (now - halAt < 3000) return halCache
        // The timestamp is set before the dump runs, so a failing dump is also not retried for 3
        // s.
        halAt = now
        var out = try {
            val p = ProcessBuilder("/system/bin/dumpsys", "thermalservice")
                .redirectErrorStream(true).start()
            val t = p.inputStream.bufferedReader().readText()
            p.waitFor()
            t
        } catch (_: Exception) { "" }
        // keep only the current HAL temperatures section
        out.indexOf("Current temperatures from HAL").let { if (it >= 0) out = out.substring(it) }
        out.indexOf("Current cooling devices").let { if (it > 0) out = out.substring(0, it) }
        // mName is captured but not used; only the value and the numeric type take part.
        val re = Regex("""mValue=([-0-9.]+), mType=(-?\d+), mName=([^,}]+)""")
        val by = ArrayList<Pair<String, Double>>()
        for (m in re.findAll(out)) {
            val v = m.groupValues[1].toDoubleOrNull() ?: continue
            // Readings outside -40..200 °C are dropped before any classification.
            if (v.isNaN() || v < -40 || v > 200) continue
            by.add(m.groupValues[2] to v)
        }
        // In the code's mapping, type 0 is cpu, 1 is gpu, 2 is battery and 3 is the shell reading.
        // The cpu values are a set because they are only tested for membership.
        val cpu = by.filter { it.first == "0" }.map { it.second }.toSet()
        val gpu = by.filter { it.first == "1" }.map { it.second }
        // After five consecutive dumps with no cpu or gpu readings, halUseless makes sample stop
        // calling this method for the rest of the process.
        if (cpu.isEmpty() && gpu.isEmpty()) { if (++halEmpty >= 5) halUseless = true }
        else halEmpty = 0
        // The decision is made once, from the first five dumps that have both cpu and gpu
        // readings. If 3 or more of them had a gpu value equal to some cpu value, gpuShared
        // becomes true; if only 2 did, it becomes false.
        if (gpuShared == null && gpu.isNotEmpty() && cpu.isNotEmpty()) {
            halDumps++
            if (gpu.any { it in cpu }) halSame++
            if (halDumps >= 5) gpuShared = halSame >= 3
        }
        // gpu lines are written only when there are no cpu readings or the HAL was found not to
        // copy cpu values; while gpuShared is still null they are dropped whenever cpu readings
        // exist.
        val gpuHw = cpu.isEmpty() || gpuShared == false
        val battery = by.filter { it.first == "2" }.map { it.second }.toSet()
        val sb = StringBuilder()
        // One counter numbers both cpu and gpu keys, so two cpu readings and one gpu reading give
        // cpu-0, cpu-1 and gpu-2.
        var idx = 0
        for ((l, v) in by) {
            if (l == "3" && v in battery) continue                    // skin reading that repeats the battery one
            // Degrees become milli °C through rounding, so 36.6 is written as 36600.
            sb.append(when (l) {
                "0" -> "cpu-${idx++}"
                "1" -> if (gpuHw) "gpu-${idx++}" else continue
                "2" -> "battery"
                "3" -> "tz_shell"
                else -> continue
            }).append(' ').append(Math.round(v * 1000)).append('\n')
        }
        // An empty result leaves the cached lines in place until 10 s have passed since the last
        // non-empty one.
        if (sb.isNotEmpty()) {
            halCache = sb.toString(); halGoodAt = now
        } else if (now - halGoodAt > 10_000) {
            // keep the last good values for up to 10 s
            halCache = ""
        }
        return halCache
    }

    /**
     * Keyed by zone key plus temp path; each value holds the last good reading and the time in ms
     * when it was read.
     */
    private val lastZone = HashMap<String, Pair<String, Long>>()
    private val sampleLock = Any()
    /**
     * All mutable sampling and HAL state is changed only inside this lock, because halTemps is
     * called from nowhere else. Output order is per-core "i cur max online", then "n total idle"
     * from /proc/stat, then temperature lines, then "gpu busy mhz" and "ddrfreq ddr llcc".
     */
    override fun sample(): String = synchronized(sampleLock) {
        val sb = StringBuilder()
        for (i in 0 until cpuCount) {
            val base = "/sys/devices/system/cpu/cpu$i"
            val cur = read("$base/cpufreq/scaling_cur_freq") ?: read("$base/cpufreq/cpuinfo_cur_freq") ?: "0"
            val max = read("$base/cpufreq/cpuinfo_max_freq") ?: "0"
            // cpu0 is always reported online, and any other core without a readable online file is
            // also reported as "1".
            val on = if (i == 0) "1" else (read("$base/online") ?: "1")
            sb.append(i).append(' ').append(cur).append(' ').append(max).append(' ').append(on).append('\n')
        }
        // /proc/stat: per-core `cpuN` lines only. sum = total ticks; idle = idle + iowait
        try {
            File("/proc/stat").forEachLine { line ->
                if (line.length > 3 && line.startsWith("cpu") && line[3].isDigit()) {
                    val f = line.trim().split(Regex("""\s+"""))
                    val n = f[0].substring(3)
                    // For "cpu2 100 0 50 800 20 0 5 0" this gives total 975 and idle 800 + 20 =
                    // 820, written as "2 975 820"; missing fields count as 0.
                    val v = f.drop(1).take(8).map { it.toLongOrNull() ?: 0L }
                    fun v(i: Int) = v.getOrElse(i) { 0L }
                    sb.append(n).append(' ').append(v.sum()).append(' ').append(v(3) + v(4)).append('\n')
                }
            }
        } catch (_: Exception) {}
        val now = System.currentTimeMillis()
        var cpu = false; var gpu = false; var shellT = false; var bat = false
        for ((key, path) in zones) {
            val c = milliC(read(path))
            // a zone that fails to read keeps its last value for up to 5 s
            val value = when {
                c != null -> { lastZone[key + path] = c.toString() to now; c.toString() }
                else -> lastZone[key + path]
                    ?.takeIf { now - it.second < 5000 }?.first ?: continue
            }
            if (key.startsWith("cpu-")) cpu = true
            else if (key.startsWith("gpu-")) gpu = true
            else if (key == "battery") bat = true
            else if (key == "tz_shell") shellT = true
            sb.append(key).append(' ').append(value).append('\n')
        }
        // fill temperatures the thermal zones lack from the thermal HAL
        if (!halUseless && (!cpu || !(gpu || gpuShared == true) || !shellT)) {
            for (line in halTemps().lineSequence()) {
                val k = line.split(' ').getOrNull(0) ?: continue
                val fill = when {
                    k.startsWith("cpu-") -> !cpu
                    k.startsWith("gpu-") -> !gpu
                    k == "battery" -> !bat
                    else -> k == "tz_shell" && !shellT
                }
                if (fill) sb.append(line).append('\n')
            }
        }
        // GPU load: kgsl gives a percentage; otherwise busy/total ticks give one
        val gpuBusy = read("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")?.filter { it.isDigit() }
            ?: read("/sys/class/kgsl/kgsl-3d0/gpubusy")?.let {
                val f = it.trim().split(Regex("""\s+"""))
                val busy = f.getOrNull(0)?.toLongOrNull()
                val total = f.getOrNull(1)?.toLongOrNull()
                // For "300 1000" this gives 300 * 100 / 1000 = 30; a zero or unparsable total
                // gives null, which becomes -1.
                if (busy != null && total != null && total > 0) ((busy * 100 / total).coerceIn(0, 100)).toString() else null
            }
        // clock_mhz is used as it is; gpuclk is read as Hz, so 587000000 becomes 587.
        val gpuFreq = read("/sys/class/kgsl/kgsl-3d0/clock_mhz") ?: read("/sys/class/kgsl/kgsl-3d0/gpuclk")?.toLongOrNull()?.let { (it / 1_000_000).toString() }
        // A percentage such as "45 %" is reduced to its digits, "45"; an empty result is written
        // as -1.
        sb.append("gpu ").append(gpuBusy?.ifEmpty { "-1" } ?: "-1")
            .append(' ').append(gpuFreq ?: "-1").append('\n')
        // Missing bus files are written as -1 so the line always keeps two fields.
        val ddr = read("/sys/devices/system/cpu/bus_dcvs/DDR/cur_freq") ?: "-1"
        val llcc = read("/sys/devices/system/cpu/bus_dcvs/LLCC/cur_freq") ?: "-1"
        sb.append("ddrfreq ").append(ddr).append(' ').append(llcc).append('\n')
        sb
    }.toString()

    private var tPkg = ""
    private var tPid = -1
    private fun pidOf(pkg: String): Int {
        // The cached pid is reused only while the first NUL-separated cmdline argument still
        // equals the package, which catches a restarted app or a reused pid.
        if (pkg == tPkg && tPid > 0 && read("/proc/$tPid/cmdline")?.substringBefore('\u0000') == pkg) return tPid
        tPkg = pkg
        // If pidof lists several pids, the first is taken; no output gives -1.
        tPid = run(listOf("pidof", pkg)).trim().split(Regex("""\s+""")).firstOrNull()?.toIntOrNull() ?: -1
        return tPid
    }

    /**
     * The lock is this object, the same one frames uses, so thread listings and frame reads never
     * overlap and share the pid cache safely.
     */
    @Synchronized
    private fun threads(pkg: String): String {
        if (pkg.isEmpty()) return "none"
        val pid = pidOf(pkg)
        if (pid <= 0) return "none"
        val dir = File("/proc/$pid/task")
        val tasks = dir.listFiles() ?: return "none"
        // The header is the pid and a nanoTime stamp, so a caller can turn tick differences
        // between two listings into rates.
        val sb = StringBuilder().append(pid).append(' ').append(System.nanoTime()).append('\n')
        for (f in tasks) {
            val tid = f.name
            val stat = read(f.path + "/stat") ?: continue
            // comm sits in parens and can hold spaces or `)`; split after the LAST one.
            // stat(5): utime, stime and processor are fields 14/15/39 → after-comm idx 11/12/36
            val e = stat.lastIndexOf(')')
            val n = stat.indexOf('(')
            if (n < 0 || e < n) continue
            val name = stat.substring(n + 1, e).replace('\n', ' ')
            // Skipping ") " puts field 3 (state) at index 0, so stat field 14 is at index 11.
            val f2 = stat.substring(e + 2).split(' ')
            // A thread without a readable utime is left out; a missing stime counts as 0.
            val ticks = (f2.getOrNull(11)?.toLongOrNull() ?: continue) +
                (f2.getOrNull(12)?.toLongOrNull() ?: 0L)
            val core = f2.getOrNull(36)?.toIntOrNull() ?: -1

            // cores the thread may run on
            var allow = "-"
            try {
                File(f.path + "/status").forEachLine {
                    // "0-3,6" becomes "0-3;6", so the field stays free of commas; the name is
                    // written last because it can contain spaces.
                    if (it.startsWith("Cpus_allowed_list:")) allow = it.substringAfter(':').trim().replace(',', ';')
                }
            } catch (_: Exception) {}
            sb.append(tid).append(' ').append(ticks).append(' ').append(core).append(' ')
                .append(allow.ifEmpty { "-" }).append(' ').append(name).append('\n')
        }
        return sb.toString()
    }

    /**
     * Runs the argument list directly without a shell; any failure gives an empty string.
     */
    private fun run(cmd: List<String>): String = try {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val s = p.inputStream.bufferedReader().readText()
        p.waitFor()
        s
    } catch (_: Exception) {
        ""
    }

    /** Returns (period in ns, sorted set of distinct present timestamps in ns). Empty on failure */
    private fun latency(layer: String): Pair<Long, LongArray> {
        // The first line is the refresh period; each later line holds three timestamps, and only
        // the middle column is used.
        val lines = run(listOf("dumpsys", "SurfaceFlinger", "--latency", layer)).lines()
        val period = lines.firstOrNull()?.trim()?.toLongOrNull() ?: 0L
        val set = HashSet<Long>()
        for (i in 1 until lines.size) {
            val f = lines[i].trim().split(Regex("""\s+"""))
            if (f.size < 3) continue
            val r = f[1].toLongOrNull() ?: continue
            // huge values mark frames that never presented
            if (r <= 0 || r >= Long.MAX_VALUE / 2) continue
            set.add(r)
        }
        return period to set.sorted().toLongArray()
    }

    /**
     * Holds a layer name as listed, the package taken from it, and whether it is a SurfaceView
     * layer.
     */
    private class Cand(val name: String, val pkg: String, val sv: Boolean)

    /** Layers from `dumpsys SurfaceFlinger --list` with their package; SurfaceView layers are flagged. */
    private fun candidates(): List<Cand> {
        val raw = run(listOf("dumpsys", "SurfaceFlinger", "--list")).lines()
        // `RequestedLayerState{...}` lines: keep only the leading part
        val cand = LinkedHashMap<String, Cand>()
        for (l in raw) {
            val t0 = l.trim()
            val t = if (t0.startsWith("RequestedLayerState{")) {
                // "RequestedLayerState{com.x/com.x.Main#12 parentId=3}" is reduced to
                // "com.x/com.x.Main#12".
                var s = t0.removePrefix("RequestedLayerState{")
                for (k in listOf(" parentId=", " relativeParentId=", " isRelativeOf=", " !handle")) {
                    s.indexOf(k).let { if (it >= 0) s = s.substring(0, it) }
                }
                s.removeSuffix("}")
            } else t0
            if (t.contains("Background for")) continue
            val m = t.indexOf("SurfaceView[")
            if (m >= 0) {
                // "SurfaceView[com.x/com.x.Main]#5" yields package "com.x".
                val s = t.substring(m + "SurfaceView[".length)
                s.indexOf("/").let { s.substring(0, if (it >= 0) it else s.length) }
                    .takeIf { it.isNotEmpty() }?.let { cand[t] = Cand(t, it, true) }
                continue
            }
            // `SurfaceView - <pkg>/<activity>...`
            if (t.startsWith("SurfaceView - ") && t.contains("/")) {
                val p = t.removePrefix("SurfaceView - ")
                p.indexOf("/").let { p.substring(0, if (it >= 0) it else p.length) }
                    .takeIf { it.isNotEmpty() }?.let { cand[t] = Cand(t, it, true) }
                continue
            }
            if (oldWin.matches(t)) {
                cand[t] = Cand(t, t.substringBefore("/"), false)
                continue
            }
            // A leading token of 1 to 10 characters followed by a space is dropped before the
            // package is taken, except on lines starting with "Display".
            val e = t.indexOf(' ')
            val title = if (e in 1..10 && !t.startsWith("Display")) t.substringAfter(' ') else t
            if (title.startsWith("") && title.contains("/")) {
                title.removePrefix("").substringBefore("/")
                    .takeIf { it.isNotEmpty() }?.let { cand[t] = Cand(t, it, false) }
            }
        }
        return cand.values.toList()
    }
    private val oldWin = Regex("")
    /**
     * "mCurrentFocus=Window{a1b2 u0 com.x/com.x.Main}" gives ("com.x", "com.x.Main").
     */
    private val focusRe = Regex("""mCurrentFocus=Window\{\S+ u\d+ ([^/\s}]+)/([^\s}]+)[\s}]""")

    /** (package, activity) of the focused window, or null. */
    private fun focusedWin(): Pair<String, String>? {
        val out = run(listOf("dumpsys", "window", "windows"))
        val m = focusRe.find(out) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }

    /**
     * For package com.x and activity ".Main", this looks for "com.x/com.x.Main" and "com.x/.Main".
     * A match counts only at the end of the name or before '#', ']', ' ' or '}', so "com.x/.Main2"
     * does not match.
     */
    private fun ofActivity(name: String, pkg: String, act0: String): Boolean {
        val act = if (act0.startsWith(".")) pkg + act0 else act0
        val short = if (act.startsWith("$pkg.")) act.removePrefix(pkg) else act
        for (comp in listOf("$pkg/$act", "$pkg/$short")) {
            var i = name.indexOf(comp)
            while (i >= 0) {
                val j = i + comp.length
                if (j >= name.length || name[j] in "#] }") return true
                i = name.indexOf(comp, i + 1)
            }
        }
        return false
    }

    /**
     * The layer field is shared with res. layerFocused records whether the layer belongs to the
     * focused activity, or whether no layer matched the activity at all.
     */
    private var layer: String? = null
    private var layerPkg = ""
    private var layerFocused = true
    // time of the last layer scan; scans run at most once a second
    private var lastScanAt = 0L
    // newest present timestamp already reported
    private var lastPresent = 0L
    private var lastPeriod = 0L
    private var lastReadMs = 0L   // cost of the most recent --latency read

    /** Bare "<pkg> <period> 0 0" line: nothing new to report */
    private fun still() = "$layerPkg $lastPeriod 0 0\n"

    /**
     * Returns "none", a bare header with no new frames, or new timestamps from emit.
     */
    @Synchronized
    override fun frames(): String {
        val now = System.nanoTime()
        // The current layer is kept without a rescan while it presented in the last second, and
        // either it is focused or the last scan is under 1 s old. An unfocused layer therefore
        // forces a rescan once a second.
        layer?.let { l ->
            val t = System.nanoTime()
            val lat = latency(l)
            lastReadMs = (System.nanoTime() - t) / 1_000_000
            if (lat.first > 0) lastPeriod = lat.first
            // keep the current layer while it presented within the last second
            if (lat.second.isNotEmpty() && lat.second.last() > now - 1_000_000_000 &&
                (layerFocused || now - lastScanAt < 1_000_000_000)) return emit(lat)
        }
        // Scans are limited to one per second; between scans the caller only gets an empty report.
        if (now - lastScanAt < 1_000_000_000) return if (layer != null) still() else "none"
        lastScanAt = now

        // Scope to the focused app; prefer layers of the focused activity
        val focus = focusedWin()
        var pool = candidates()
        // With no focus found, candidates from every package stay in the pool.
        focus?.let { p -> pool = pool.filter { it.pkg == p.first } }
        val mine = focus?.let { f -> pool.filter { ofActivity(it.name, f.first, f.second) } } ?: emptyList()
        val cache = HashMap<String, Pair<Long, LongArray>>()
        // The cache makes each layer's --latency dump run at most once per scan.
        fun lat(c: Cand) = cache.getOrPut(c.name) { latency(c.name) }
        fun newest(list: List<Cand>) = list.filter { lat(it).second.let { s -> s.isNotEmpty() && s.last() > now - 1_000_000_000 } }
            .maxByOrNull { lat(it).second.last() }
        // A layer of the focused activity wins over other layers of the package if both presented
        // recently.
        var c = newest(mine) ?: newest(pool)
        val chosen = c?.let { lat(it) } ?: (0L to LongArray(0))
        // nothing presented recently: switch to the best guess and report no frames
        if (c == null) {
            // Fallback order is a non-SurfaceView layer of the activity, then any layer of the
            // activity, then a non-SurfaceView layer of the package, then any layer.
            c = mine.firstOrNull { !it.sv } ?: mine.firstOrNull() ?: pool.firstOrNull { !it.sv } ?: pool.firstOrNull()
            if (c == null) { layer = null; layerPkg = ""; layerFocused = true; return "none" }
            layerFocused = mine.isEmpty() || mine.any { it.name == c.name }
            if (c.name != layer) {
                layer = c.name; layerPkg = c.pkg
                val l0 = lat(c)
                if (l0.first > 0) lastPeriod = l0.first
                // start after the layer's current backlog
                lastPresent = if (l0.second.isNotEmpty()) l0.second.last() else 0L
            }
            return still()
        }
        layerFocused = mine.isEmpty() || mine.any { it.name == c.name }
        if (chosen.first > 0) lastPeriod = chosen.first
        // The newest filter ensures chosen has timestamps. The same layer reports its new frames;
        // a new layer starts after its newest timestamp, so its backlog is never reported.
        if (c.name == layer) return emit(chosen)

        layer = c.name; layerPkg = c.pkg
        lastPresent = chosen.second.last()
        return still()
    }

    /** Frames whose 'present' timestamp hasn't been reported before */
    private fun emit(lat: Pair<Long, LongArray>): String {
        // The header holds the package, the period, the number of timestamps in this read and the
        // read cost in ms.
        val (period, ts) = lat
        val sb = StringBuilder()
        // header: package, period, timestamp count, cost of the read in ms
        sb.append(layerPkg).append(' ').append(period).append(' ').append(ts.size).append(' ')
            .append(lastReadMs).append('\n')
        // the oldest timestamp is newer than the last reported one: frames in between were missed
        if (lastPresent > 0 && ts.first() > lastPresent) sb.append("gap\n")
        // With lastPresent 100 and timestamps [150, 160], "gap" is written and then 150 and 160
        // follow; a lastPresent of 0 reports all of them.
        for (v in ts) if (v > lastPresent) sb.append(v).append('\n')
        if (ts.isNotEmpty() && ts.last() > lastPresent) lastPresent = ts.last()
        return sb.toString()
    }

    /** "<width> <height>" of the current layer's source crop, or "none" */
    private fun res(): String {
        // Needs the layer chosen by frames; before then there is nothing to measure.
        val target = layer ?: return "none"
        val text = run(listOf("dumpsys", "SurfaceFlinger"))
        val rect = Regex("""sourceCrop=\[([-0-9.]+) ([-0-9.]+) ([-0-9.]+) ([-0-9.]+)\]""")
        var i = 0
        while (true) {
            // Each "- Output Layer" header line is checked for the layer name, and the scan
            // continues past headers that do not match or have no usable crop.
            val start = text.indexOf("- Output Layer", i)
            if (start < 0) return "none"
            i = text.indexOf('\n', start)
            if (i < 0) i = text.length
            if (text.substring(start, i).contains(target)) {
                val m = rect.find(text, i) ?: return "none"
                // the crop must belong to this output layer, not the next one
                val next = text.indexOf("- Output Layer", i)
                // The crop must come before the next header. For example, [0.0 0.0 1080.0 2400.0]
                // gives "1080 2400", while a zero or negative size keeps the search going.
                if (next < 0 || next >= m.range.first) {
                    val w = Math.round((m.groupValues[3].toDoubleOrNull() ?: 0.0) - (m.groupValues[1].toDoubleOrNull() ?: 0.0))
                    val h = Math.round((m.groupValues[4].toDoubleOrNull() ?: 0.0) - (m.groupValues[2].toDoubleOrNull() ?: 0.0))
                    if (w > 0 && h > 0) return "$w $h"
                }
            }
        }
    }
}
