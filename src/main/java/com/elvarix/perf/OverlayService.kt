/*
 * Runs the floating performance window as a foreground service. onCreate adds a small view to the
 * window manager and starts one worker thread, which polls the daemon held by ShellConn and posts
 * the results to the main thread. Frame timestamps feed a one-second FPS count and, while a
 * Recorder is active, the recording. Once a second a sample() reading becomes a Snapshot for the
 * load bars, the temperatures and the recording. The worker, the record button and onDestroy share
 * the Recorder under one lock, while size and opacity live in shared preferences and are applied
 * to the running window when they change.
 */
package com.elvarix.perf

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.concurrent.thread

// 柱状历史按 key 存在进程里，重建 view 不丢
val historyStore = HashMap<String, ArrayList<Float>>()

// 滑块进度 → 百分比：m == 0 为大小 50..150%，否则为不透明度 20..100%
fun sliderValueOf(m: Int, progress: Int) = progress + if (m == 0) 50 else 20

/** The floating overlay: live FPS, CPU/GPU load and temperatures, and the record button. */
class OverlayService : Service() {
    companion object {
        /**
         * Preference suffix for this window; setScale and setAlpha touch the running window only
         * for this key.
         */
        const val KEY = "overlay"
        /**
         * Set after the window is added and cleared in onDestroy; MainActivity checks it to choose
         * between stopping and starting.
         */
        @Volatile var running: OverlayService? = null
            private set

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("overlay", Context.MODE_PRIVATE)
        /**
         * Both percentages default to 100 when nothing is saved.
         */
        fun scaleOf(ctx: Context, key: String) = prefs(ctx).getInt("scale_$key", 100)
        fun alphaOf(ctx: Context, key: String) = prefs(ctx).getInt("alpha_$key", 100)

        // 保存该 key 的百分比，悬浮窗在运行则立即生效
        fun setScale(ctx: Context, key: String, v: Int) {
            prefs(ctx).edit().putInt("scale_$key", v).apply()
            // Sizes are fixed into the views when they are built, so a new scale needs a full
            // rebuild.
            if (key == KEY) running?.build()
        }

        fun setAlpha(ctx: Context, key: String, v: Int) {
            prefs(ctx).edit().putInt("alpha_$key", v).apply()
            // Opacity needs no rebuild; it is set on the root alone.
            if (key == KEY) running?.root?.alpha = v / 100f
        }
    }

    // frames() 的一次回答；"none" 时为 null
    private class Frames(val pkg: String, val gap: Boolean, val times: List<Long>)

    /**
     * Expects the package as the first word of line one, an optional "gap" line, then one
     * timestamp per line, and skips lines that aren't numbers. "pkg x\ngap\n10\n20" gives pkg, gap
     * true and the times 10 and 20; empty text or "none" gives null.
     */
    private fun framesOf(text: String): Frames? {
        val lines = text.trim().lines()
        if (lines[0] == "none" || lines[0].isEmpty()) return null
        val gap = lines.getOrNull(1) == "gap"
        return Frames(lines[0].substringBefore(' '), gap, lines.drop(if (gap) 2 else 1).mapNotNull { it.toLongOrNull() })
    }

    /**
     * The worker thread uses this handler to post view updates to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null when draw-over permission is missing, which also makes build return at once.
     */
    private var root: FrameLayout? = null
    /**
     * Replaced on each build, so later posts from the worker reach the current views.
     */
    private lateinit var fpsText: TextView
    private lateinit var state: TextView
    private lateinit var tempText: TextView
    private lateinit var hist: HistBars
    private lateinit var cpuBars: MiniBars
    private lateinit var gpuBars: MiniBars
    private lateinit var recBtn: OverlayIcon

    /**
     * Ends the worker loop; onDestroy clears it.
     */
    @Volatile private var alive = true
    private val lock = Any()
    private var rec: Recorder? = null          // 读写都在 lock 内
    @Volatile private var fgPkg: String? = null // 最近一次 frames() 的前台包名

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel("overlay", "悬浮窗", NotificationManager.IMPORTANCE_LOW))
        // startForeground comes before the permission check because a service started with
        // startForegroundService must call it, even if it then stops itself.
        startForeground(1, Notification.Builder(this, "overlay")
            .setSmallIcon(android.R.drawable.ic_menu_view).setContentTitle("悬浮窗运行中").build())
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return }
        val r = FrameLayout(this)
        root = r
        // The saved opacity is applied to the root before the first build.
        r.alpha = alphaOf(this, KEY) / 100f
        build()
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(r, WindowManager.LayoutParams(
            -2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START })
        // running is published only once the window is attached, and then the worker starts.
        running = this
        thread(name = "overlay") { loop() }
    }

    override fun onDestroy() {
        // The worker sees alive as false only after its current round and sleep.
        alive = false
        running = null
        // Taking and clearing rec in one locked step means only one of onDestroy and the record
        // button gets the recorder, so it is finished once.
        synchronized(lock) { rec.also { rec = null } }?.let { finish(it, "service") }
        root?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        super.onDestroy()
    }

    // 按保存的大小重建悬浮窗内容
    private fun build() {
        val r = root ?: return
        // k is the saved scale as a factor; at 150% and density 2, dp(14f) is 42 px and text sizes
        // are 1.5 times larger.
        val k = scaleOf(this, KEY) / 100f
        fun dp(v: Float) = (v * resources.displayMetrics.density * k).toInt()
        fun text(size: Float, bold: Boolean = false) = TextView(this).apply {
            textSize = size * k; setTextColor(Color.parseColor("#1C1C1E"))
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        val box = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(6f), dp(14f), dp(6f))
            background = GradientDrawable().apply { setColor(Color.parseColor("#F2FAFAFD")) }
            outlineProvider = RoundOutlineProvider(); clipToOutline = true
        }
        recBtn = OverlayIcon(this, false, 22f * k).apply {
            // A rebuilt button shows whether a recording is running.
            recording = rec != null
            setOnClickListener { toggleRecording() }
        }
        box.addView(recBtn, LinearLayout.LayoutParams(dp(28f), dp(28f)))
        val fpsCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        fpsText = text(18f, true).apply { text = "--" }
        state = text(11f).apply { text = "未连接"; setTextColor(Color.parseColor("#E53935")) }
        hist = HistBars(this)
        fpsCol.addView(fpsText); fpsCol.addView(state)
        fpsCol.addView(hist, LinearLayout.LayoutParams(dp(40f), dp(16f)))
        box.addView(fpsCol, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8f) })
        val bars = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cpuBars = MiniBars(this, "cpu")
        gpuBars = MiniBars(this, "gpu").apply { color = Color.parseColor("#5B7BF5") }
        for ((name, v) in listOf("CPU" to cpuBars, "GPU" to gpuBars)) {
            bars.addView(text(9f).apply { this.text = name })
            bars.addView(v, LinearLayout.LayoutParams(dp(56f), dp(12f)))
        }
        box.addView(bars, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10f) })
        tempText = text(11f).apply { text = "CPU --°\n电池 --°" }
        box.addView(tempText, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10f) })
        // The old content is removed first, so a rebuild replaces the window content in place.
        r.removeAllViews()
        r.addView(box)
    }

    private fun toggleRecording() {
        // If a recording exists, it is taken out and finished as "manual", and nothing new starts.
        synchronized(lock) { rec.also { rec = null } }?.let { finish(it, "manual"); return }
        // The package comes from the last frames() answer; without one, no recording starts.
        val pkg = fgPkg ?: run { toast("未检测到前台应用"); return }
        // The app label is used as the game name, falling back to the package name when the lookup
        // fails.
        val game = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        val r = Recorder(this, game, pkg, Build.MODEL, Build.VERSION.RELEASE, 0)
        synchronized(lock) { rec = r }
        recBtn.recording = true
    }

    private fun finish(r: Recorder, reason: String) {
        val s = r.stop(reason)
        // recBtn may not exist if the service stopped before build ran.
        if (::recBtn.isInitialized) recBtn.recording = false
        // An empty file path means the recording was shorter than Recorder.MIN_SECONDS and nothing
        // was saved.
        toast(if (s.file.isEmpty()) "录制不足 ${Recorder.MIN_SECONDS} 秒，未保存"
              else "已保存：平均 %.1f FPS，1%% Low %.1f".format(Locale.US, s.avgFps, s.low1))
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // 工作线程：约 250 ms 取一次帧，约 1 s 取一次采样、线程与分辨率
    private fun loop() {
        // Holds the frame timestamps from the last second; their count is the FPS shown.
        val recent = ArrayDeque<Long>()
        // The package the window counts frames for; when it changes, the count and the bars are
        // cleared.
        var shown: String? = null
        var snap: Snapshot? = null
        var sampledAt = 0L
        // The Recorder that lastThreads was read for, so a new recording never diffs against an
        // older one's threads.
        var threadsOf: Recorder? = null
        var lastThreads: String? = null
        while (alive) {
            val sh = ShellConn.service
            // Without a connection the window shows "--" with the state line and retries every 500
            // ms.
            if (sh == null) {
                main.post { fpsText.text = "--"; state.visibility = View.VISIBLE }
                Thread.sleep(500); continue
            }
            try {
                val f = framesOf(sh.frames())
                fgPkg = f?.pkg
                val pkgChanged = f?.pkg != shown
                // Timestamps of the previous app must not count toward the new one.
                if (pkgChanged) { recent.clear(); shown = f?.pkg }
                val now = System.nanoTime()
                f?.times?.let { recent.addAll(it) }
                // Compared with System.nanoTime, so frame times are read as nanoseconds on that
                // clock. With frames at now−1.2 s and now−0.3 s, only the second is kept and FPS
                // is 1.
                while (recent.isNotEmpty() && recent.first() <= now - 1_000_000_000L) recent.removeFirst()
                val fps = recent.size
                synchronized(lock) {
                    rec?.let { r ->
                        val cut = f == null || f.pkg != r.pkg
                        // No frames, or a different foreground app, gives the recorder an empty
                        // batch with cut set; otherwise it gets the times and the gap flag.
                        r.onFrames(if (cut) emptyList() else f!!.times, !cut && f!!.gap, cut)
                        r.tick()
                    }
                }
                main.post {
                    if (pkgChanged) hist.clear()
                    fpsText.text = if (f == null) "--" else "$fps"; state.visibility = View.GONE
                }
                // At most once a second: sample, thread stats and resolution.
                if (now - sampledAt >= 1_000_000_000L) {
                    sampledAt = now
                    // The previous Snapshot is passed in so core load can be taken from tick
                    // changes.
                    val s = Snapshot.parse(sh.sample(), snap, this)
                    snap = s
                    val r = synchronized(lock) { rec }
                    if (r != null) {
                        r.snap = s
                        val th = sh.exec("@threads ${r.pkg}")
                        // Thread stats are diffed against the previous reading only when it
                        // belongs to this same recorder; otherwise null is passed.
                        r.threads = ThreadStat.between(if (threadsOf === r) lastThreads else null, th)
                        threadsOf = r; lastThreads = th
                        // The resolution is asked for once per recording; a "none" answer puts off
                        // the next try until closed is 3 further on.
                        if (r.res == null && r.closed >= r.nextResSec) {
                            val res = sh.exec("@res").trim()
                            if (res == "none") r.nextResSec = r.closed + 3 else r.res = res
                        }
                    }
                    // -1 marks no frames, so showSample leaves the FPS history unchanged.
                    main.post { showSample(if (f == null) -1 else fps, s) }
                }
            } catch (_: Exception) {
            }
            Thread.sleep(250)
        }
    }

    private fun showSample(fps: Int, s: Snapshot) {
        if (fps >= 0) hist.push(fps.toFloat())
        // The CPU bar is the mean load of online cores with a known load, so loads of 40 and 60
        // push 0.5; an unknown GPU busy value (-1) pushes nothing.
        val loads = s.load.filterIndexed { i, v -> s.online[i] && v >= 0 }
        if (loads.isNotEmpty()) cpuBars.push(loads.average().toFloat() / 100f)
        if (s.gpuBusy >= 0) gpuBars.push(s.gpuBusy / 100f)
        // Temperatures are rounded to whole degrees, with "--" when missing.
        fun t(v: Double?) = v?.let { "%.0f".format(Locale.US, it) } ?: "--"
        tempText.text = "CPU ${t(s.cpuT)}°\n电池 ${t(s.batT)}°"
    }
}
