/*
 * Builds the whole app screen in code: three pages (daemon and overlay controls, saved records,
 * overlay settings) stacked in one FrameLayout, with a bottom bar whose tab index matches the page
 * index. showTab is the one place that switches pages and recolors tabs, and every touch is also
 * fed to a swipe detector. The home page shows the daemon connection through ShellConn.listener
 * and starts or stops OverlayService. The records page is rebuilt from RecordFiles on each resume,
 * and tapping a record opens a Sheet with stat tiles and charts parsed from its timeline.csv. The
 * settings sliders read and write the overlay's saved size and opacity percentages.
 */
package com.elvarix.perf

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

// 主界面：首页（守护进程、悬浮窗）、记录、设置三页，底部 tab 切换，横滑翻页
class MainActivity : ComponentActivity() {
    /**
     * Converts dp to pixels by screen density, truncating toward zero; at density 2.75, dp(16) is
     * 44 and dp(6) is 16.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * cBlue marks the selected tab and accent text; cGray marks unselected tabs and secondary
     * text.
     */
    private val cText = Color.parseColor("#1C1C1E")
    private val cGray = Color.parseColor("#8E8E93")
    private val cBlue = Color.parseColor("#5B7BF5")

    /**
     * Index of the visible page; other code can read it, but only showTab writes it.
     */
    var tab = 0
        private set
    /**
     * Holds the pages in the order home, records, settings; showTab treats each page's index here
     * as its tab index.
     */
    val pages = ArrayList<View>()
    /**
     * Filled in the same order as pages in onCreate, so index j in showTab names the same tab in
     * pages, tabIcons and tabLabels.
     */
    private val tabIcons = ArrayList<LineIcon>()
    private val tabLabels = ArrayList<TextView>()
    /**
     * Built in onCreate with a SwipeListener that is handed this activity.
     */
    private lateinit var swipe: GestureDetector
    private lateinit var connState: TextView
    /**
     * Set by recordsPage during onCreate, so it exists before the first onResume calls
     * refreshRecords.
     */
    private lateinit var recordList: LinearLayout

    /**
     * The pages are built first because homeCards sets connState and recordsPage sets recordList.
     * The tab bar comes next, then showTab(0), and only after that are the connection listener
     * attached and the status shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipe = GestureDetector(this, SwipeListener(this))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F2F2F7")) }
        val holder = FrameLayout(this)
        pages += listOf(page("首页", homeCards()), page("记录", recordsPage()), page("设置", settingsCard()))
        pages.forEach { holder.addView(it) }
        // Height 0 with weight 1 lets the page holder take all the height the tab bar leaves.
        root.addView(holder, LinearLayout.LayoutParams(-1, 0, 1f))
        val bar = LinearLayout(this).apply { setBackgroundColor(Color.WHITE); setPadding(0, dp(6), 0, dp(8)) }
        // i is both the tab position and the index of the matching page, because the page list
        // above uses the same order.
        listOf("home" to "首页", "record" to "记录", "settings" to "设置").forEachIndexed { i, (kind, name) ->
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setOnClickListener { showTab(i) }
            }
            tabIcons += LineIcon(this, kind, 22f).also { item.addView(it, LinearLayout.LayoutParams(dp(26), dp(26))) }
            tabLabels += TextView(this).apply { text = name; textSize = 11f }.also { item.addView(it, LinearLayout.LayoutParams(-2, -2)) }
            bar.addView(item, LinearLayout.LayoutParams(0, -2, 1f))
        }
        root.addView(bar)
        setContentView(root)
        // Until this call all three pages are visible and overlap inside the FrameLayout;
        // showTab(0) hides the other two and colors the first tab.
        showTab(0)
        // ShellConn may call its listener from a background thread, so the status update is moved
        // onto the UI thread.
        ShellConn.listener = { runOnUiThread { showConn() } }
        showConn()
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so records saved by the overlay while the app was
        // in the background appear when the user returns.
        refreshRecords()
    }

    override fun onDestroy() {
        // Drops the static listener so ShellConn stops calling back into this activity once it is
        // destroyed.
        ShellConn.listener = null
        super.onDestroy()
    }

    // 先交给手势识别，滚动视图吃不掉横滑
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees each event but its result is ignored; super still dispatches the event
        // to the views, so taps and vertical scrolling keep working.
        swipe.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Shows page i and colors its icon and label blue, and every other one gray; an index outside
     * 0..2 hides every page and grays every tab.
     */
    fun showTab(i: Int) {
        tab = i
        pages.forEachIndexed { j, v -> v.visibility = if (j == i) View.VISIBLE else View.GONE }
        tabIcons.forEachIndexed { j, v -> v.color = if (j == i) cBlue else cGray }
        tabLabels.forEachIndexed { j, v -> v.setTextColor(if (j == i) cBlue else cGray) }
    }

    // ── 通用 ──────────────────────────────────────────────────────────────
    private fun page(title: String, vararg items: View) = ScrollView(this).apply {
        // Each page is a ScrollView holding one column: a 28sp bold title, then each item at full
        // width with a 14dp top margin.
        val col = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(20), dp(16), dp(16)) }
        col.addView(text(title, 28f, cText, true))
        for (v in items) col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        addView(col)
    }

    /**
     * size is in sp through textSize; bold switches to the default bold typeface, and otherwise
     * the typeface is left as it is.
     */
    private fun text(s: String, size: Float, color: Int = cText, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * White card with 20dp corners; press = false skips Fx.pressable, as the chart and settings
     * cards do.
     */
    private fun card(press: Boolean = true) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(Color.WHITE) }
        if (press) Fx.pressable(this)
    }

    /**
     * A horizontal LinearLayout (the default orientation) that centers its children vertically, in
     * argument order.
     */
    private fun row(vararg vs: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        vs.forEach { addView(it) }
    }

    /**
     * Bold centered label on a 14dp rounded background; callers that need a different action
     * replace the click listener afterwards, as legend does.
     */
    private fun pill(s: String, bg: Int, fg: Int, onClick: () -> Unit) = text(s, 14f, fg, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(16), dp(8), dp(16), dp(8))
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(bg) }
        setOnClickListener { onClick() }
        Fx.pressable(this, 0.95f)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ── 首页 ──────────────────────────────────────────────────────────────
    private fun homeCards(): View {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val daemon = card()
        // connState is assigned here, and showConn writes into it, so this must run before
        // showConn.
        connState = text("", 13f, cGray)
        daemon.addView(row(ColorIcon(this, "term", 24f).apply { layoutParams = LinearLayout.LayoutParams(dp(34), dp(34)) },
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
                addView(text("守护进程", 17f, cText, true)); addView(connState)
            }))
        // startCommand asks ShellConn.token, which creates and stores a token on first use, so the
        // shown command keeps the same token across launches.
        val cmd = ShellConn.startCommand(this)
        daemon.addView(text(cmd, 12f, cText).apply {
            setTextIsSelectable(true); typeface = Typeface.MONOSPACE; setPadding(dp(10), dp(8), dp(10), dp(8))
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.parseColor("#F2F2F7")) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        val copy = row(LineIcon(this, "copy", 18f).apply { color = cBlue; layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)) },
            text("复制", 14f, cBlue)).apply {
            // Copies the exact command shown above under the clip label "cmd".
            setOnClickListener {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("cmd", cmd))
                toast("已复制启动命令")
            }
        }
        // connect blocks, so it runs on a new thread; the outcome reaches connState through
        // ShellConn.listener, not through a return value.
        val connect = pill("连接", cBlue, Color.WHITE) { thread { ShellConn.connect(this) } }
        // The zero-width view with weight 1 takes the spare width and pushes the connect pill to
        // the right edge.
        daemon.addView(row(copy, View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 0, 1f) }, connect),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        col.addView(daemon)

        val overlay = card()
        val tile = FrameLayout(this).apply {
            setBackgroundColor(cBlue); outlineProvider = RoundOutlineProvider(); clipToOutline = true
            addView(OverlayIcon(this@MainActivity, true, 26f), FrameLayout.LayoutParams(-1, -1))
        }
        overlay.addView(row(tile.apply { layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)) },
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                addView(text("悬浮窗", 17f, cText, true)); addView(text("点按开启或关闭，游戏中显示帧率并录制", 13f, cGray))
            }))
        // The whole overlay card acts as the toggle; there is no separate switch.
        overlay.setOnClickListener { toggleOverlay() }
        col.addView(overlay, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        return col
    }

    private fun showConn() {
        // ShellConn.reason is shown only while no service is set.
        connState.text = if (ShellConn.service != null) "已连接" else "未连接：${ShellConn.reason}"
    }

    /**
     * Three cases are checked in order. A running overlay is stopped. Without draw-over
     * permission, the system permission page for this package opens and nothing starts, so the
     * user must tap again after granting it. Otherwise the overlay starts as a foreground service.
     */
    private fun toggleOverlay() {
        val it = Intent(this, OverlayService::class.java)
        when {
            OverlayService.running != null -> stopService(it)
            !Settings.canDrawOverlays(this) ->
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            else -> startForegroundService(it)
        }
    }

    // ── 记录 ──────────────────────────────────────────────────────────────
    private fun recordsPage(): View {
        // The page is only this container; refreshRecords fills it.
        recordList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        return recordList
    }

    /**
     * Formats startWall, taken as epoch milliseconds, as year-month-day hour:minute in the default
     * time zone with US digits.
     */
    private fun date(r: RecordInfo) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(r.startWall))
    /**
     * Formats to one decimal with a US locale so the separator is always a dot; 59.96 becomes
     * "60.0".
     */
    private fun f1(v: Double) = "%.1f".format(Locale.US, v)

    private fun refreshRecords() {
        // Clears and rebuilds every card from RecordFiles.list; an empty list shows a single
        // placeholder line instead.
        recordList.removeAllViews()
        val list = RecordFiles.list(this)
        if (list.isEmpty()) recordList.addView(text("暂无记录", 15f, cGray).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) })
        for (r in list) {
            val c = card()
            val info = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(r.game, 16f, cText, true))
                // The whole interpolated string is used as the format pattern: seconds % 60 fills
                // %02d and seconds / 60 is printed as it is, so 125 seconds shows as 2:05.
                addView(text("${r.device} · ${date(r)} · ${r.seconds / 60}:%02d".format(r.seconds % 60), 12f, cGray))
            }
            val fps = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                addView(text("${f1(r.avgFps)} FPS", 16f, cBlue, true))
                addView(text("1% Low ${f1(r.low1)}", 12f, cGray))
            }
            c.addView(row(info.apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }, fps))
            // The card itself is passed as the anchor of the detail sheet.
            c.setOnClickListener { openDetail(r, c) }
            recordList.addView(c, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    // timeline.csv 的列：时间（秒）与各列数值，空或不可读为 NaN
    private class Timeline(val t: FloatArray, val cols: Map<String, FloatArray>, val state: List<String>)

    /**
     * Reads timeline.csv from the record folder; a missing or unreadable file gives no lines, so
     * every array is empty. Blank lines are dropped, the first remaining line is the header, and
     * every other line is a row split on commas with no quoting.
     */
    private fun timeline(dir: File): Timeline {
        val ls = runCatching { File(dir, "timeline.csv").readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }
        val h = ls.firstOrNull()?.split(',') ?: emptyList()
        val rows = ls.drop(1).map { it.split(',') }
        /**
         * A column missing from the header has index -1, and a row shorter than the header lacks
         * the cell; both cases, and any cell that isn't a number, become NaN.
         */
        fun col(name: String) = h.indexOf(name).let { i -> FloatArray(rows.size) { rows[it].getOrNull(i)?.toFloatOrNull() ?: Float.NaN } }
        /**
         * Time is timeOffsetMillis divided by 1000, so 1500 becomes 1.5 s. cols holds every header
         * column as floats, and state keeps fpsState as raw text, or "" when that column is
         * missing.
         */
        return Timeline(col("timeOffsetMillis").map { it / 1000f }.toFloatArray(),
            h.associateWith { col(it) }, rows.map { it.getOrElse(h.indexOf("fpsState")) { "" } })
    }

    private fun openDetail(r: RecordInfo, anchor: View) {
        val sheet = Sheet(this, anchor).title(r.game, "${r.device} · ${date(r)}")
        // Five tiles; a missing per-second low shows "--".
        val stats = listOf(
            RenderStat("平均帧率", "AVG", f1(r.avgFps), "FPS"),
            RenderStat("1% Low", "LOW", f1(r.low1), "FPS"),
            RenderStat("逐秒低 1%", "SEC", r.low1Sec?.let { f1(it) } ?: "--", "FPS"),
            RenderStat("功耗", "PWR", "%.2f".format(Locale.US, r.powerSigned), "W"),
            RenderStat("时长", "TIME", "${r.seconds}", "秒"),
        )
        // Tiles go in rows of three, each with weight 1, so five stats give a row of three and a
        // row of two wider tiles.
        for (part in stats.chunked(3)) sheet.content(LinearLayout(this).apply {
            part.forEach { addView(tile(it), LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }) }
        })
        val tl = timeline(r.dir)
        val fps = LineChart(this).apply {
            unit = "FPS"; topAtMax = true; tiers = floatArrayOf(30f, 60f, 90f, 120f, 144f)
            // Only rows whose fpsState is exactly "VALID" keep their FPS, and all others become
            // NaN like unreadable cells; without an fps column the value array is empty.
            val v = tl.cols["fps"] ?: FloatArray(0)
            set(listOf(LineChart.Line("FPS", cBlue, tl.t, FloatArray(v.size) { if (tl.state[it] == "VALID") v[it] else Float.NaN })))
        }
        sheet.content(chartCard("帧率", fps, null))
        // Pairs display names with timeline columns, and the colors below match them by index; a
        // missing column becomes an all-NaN array as long as the time axis.
        val series = listOf("CPU" to "cpuTemperatureCelsius", "GPU" to "gpuTemperatureCelsius",
            "电池" to "batteryTemperatureCelsius", "壳温" to "shellTemperatureCelsius")
        val colors = listOf("#FF5A4F", "#5B7BF5", "#2DC26B", "#FFB020").map { Color.parseColor(it) }
        val temp = LineChart(this).apply {
            unit = "°C"
            set(series.mapIndexed { i, (name, col) -> LineChart.Line(name, colors[i], tl.t, tl.cols[col] ?: FloatArray(tl.t.size) { Float.NaN }) })
        }
        // Only the temperature chart gets a legend, since the FPS chart has a single line.
        sheet.content(chartCard("温度", temp, legend(temp)))
        sheet.button("导出", primary = true) { exportSheet(r) }
        // deleteSheet is handed this sheet and dismisses it itself after the user confirms.
        sheet.button("删除", danger = true, keepOpen = true) { deleteSheet(r, sheet) }
        sheet.show()
    }

    /**
     * Two rows: the label with its short tag, then the value with its unit.
     */
    private fun tile(s: RenderStat) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(8))
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#F5F6FB")) }
        addView(row(text(s.label, 11f, cGray), text(" ${s.tag}", 9f, cBlue, true)))
        addView(row(text(s.value, 18f, cText, true), text(" ${s.unit}", 11f, cGray)))
    }

    /**
     * A card without the press effect. The expand icon opens a Sheet with a new, taller chart that
     * gets its data through copyTo, and the small chart stays as it is.
     */
    private fun chartCard(title: String, chart: LineChart, legend: View?) = card(press = false).apply {
        val expand = ExpandIcon(this@MainActivity)
        addView(row(text(title, 15f, cText, true).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) },
            expand.apply { layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)) }))
        expand.setOnClickListener {
            val big = LineChart(this@MainActivity).apply { fillHeight = true }
            chart.copyTo(big)
            val box = FrameLayout(this@MainActivity).apply { addView(big, FrameLayout.LayoutParams(-1, -1)) }
            // The enlarged chart is boxed at 360dp high.
            Sheet(this@MainActivity, expand).title(title).content(box.apply { layoutParams = LinearLayout.LayoutParams(-1, dp(360)) }).show()
        }
        legend?.let { addView(it) }
        addView(chart, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    }

    // 图例：点按切换单条曲线，"全部" 在有隐藏时出现；放不下时横向滑动
    private fun legend(chart: LineChart): View {
        // The chips and "全部" are created with empty actions and get their real listeners below,
        // once sync exists.
        val bar = LinearLayout(this).apply { setPadding(0, dp(6), 0, 0) }
        val all = pill("全部", Color.parseColor("#F2F2F7"), cText) {}
        val chips = chart.lines.map { ln -> pill("● ${ln.name}", Color.parseColor("#F2F2F7"), ln.color) {} }
        // A hidden line's chip is dimmed to 0.35 alpha; "全部" shows only while at least one line is
        // hidden.
        fun sync() {
            chips.forEachIndexed { i, c -> c.alpha = if (chart.isVisible(i)) 1f else 0.35f }
            all.visibility = if (chart.allVisible()) View.GONE else View.VISIBLE
        }
        chips.forEachIndexed { i, c ->
            c.setOnClickListener { chart.setVisible(i, !chart.isVisible(i)); sync() }
            bar.addView(c, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
        }
        // Shows every line at once, then syncs the chips again.
        all.setOnClickListener { chart.showAll(); sync() }
        bar.addView(all)
        // Runs an initial sync so the chips match the chart's current visibility.
        sync()
        // Horizontal scrolling lets many chips overflow without wrapping.
        return HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(bar) }
    }

    private fun exportSheet(r: RecordInfo) {
        // The name field starts with the record's fileName; export gets whatever text it holds at
        // the moment of tapping.
        val name = EditText(this).apply { setText(r.fileName); setSingleLine(); textSize = 14f }
        val s = Sheet(this, glass = true).icon(ColorIcon(this, "export", 24f)).title("导出记录", "CSV 打包为 zip").content(name)
        s.button("导出", primary = true) {
            // RecordFiles.export reports success as a Boolean, which picks the toast.
            toast(if (RecordFiles.export(this, r, name.text.toString())) "已导出到 Download/XFrame" else "导出失败")
        }
        s.show()
    }

    private fun deleteSheet(r: RecordInfo, detail: Sheet) {
        val s = Sheet(this, glass = true).title("删除记录").message("删除「${r.game}」这条记录？删除后无法恢复。")
        s.button("取消")
        // After confirmation the record is deleted, the detail sheet is closed and the list is
        // rebuilt; "取消" has no action.
        s.button("删除", danger = true) { RecordFiles.delete(r); detail.dismiss(); refreshRecords() }
        s.show()
    }

    // ── 设置 ──────────────────────────────────────────────────────────────
    private fun settingsCard(): View {
        val c = card(press = false)
        // m picks the setting: 0 for size, 1 for opacity, matching sliderValueOf.
        listOf("悬浮窗大小" to 0, "不透明度" to 1).forEach { (name, m) ->
            val saved = if (m == 0) OverlayService.scaleOf(this, OverlayService.KEY) else OverlayService.alphaOf(this, OverlayService.KEY)
            val pct = text("$saved%", 14f, cBlue, true)
            c.addView(row(text(name, 15f).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }, pct))
            c.addView(SeekBar(this).apply {
                // Size spans 50..150% and opacity 20..100%, so the slider ranges are 100 and 80.
                max = if (m == 0) 100 else 80
                // Subtracting sliderValueOf(m, 0), which is the start of the range, turns a saved
                // percentage into slider progress; a saved size of 100% sits at progress 50.
                progress = saved - sliderValueOf(m, 0)
                setOnSeekBarChangeListener(SizeSliderListener(pct, m, this@MainActivity, OverlayService.KEY))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(10) })
        }
        return c
    }
}
