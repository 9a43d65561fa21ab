/*
 * Drives MainActivity under Robolectric the way a user would. Views are found by their text in a
 * pre-order walk of the content tree and clicked through their nearest clickable ancestor, and
 * each click is followed by a second of main-looper work. record() writes rec_<start> directories
 * into filesDir, each with summary.txt and CSV files, which the records list and detail page read
 * back. launch() sets the activity, so it must run before any lookup.
 */
package com.elvarix.perf

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private var daemon: Process? = null

    @After
    fun down() { daemon?.let { Daemon.stop(it) } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun all(): List<View> = tree(a.findViewById<View>(android.R.id.content)!!)
    private fun texts() = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun charts() = all().filterIsInstance<LineChart>()

    // 点最上层那个文字，由能点的祖先接收
    private fun click(s: String) {
        // Takes the last match because the pre-order walk lists later-added views, such as an open
        // sheet, after the page beneath them.
        val v = all().filterIsInstance<TextView>().last { it.text.toString() == s }
        generateSequence<View>(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    private fun launch(tab: String = "首页") {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(tab)
    }

    /**
     * The tests expect rec_2000 to be listed before rec_1000.
     */
    private fun record(start: Long, game: String) = File(ctx.filesDir, "rec_$start").apply {
        mkdirs()
        File(this, "summary.txt").writeText("game=$game\ndevice=Pixel\nseconds=3\navgFps=58.5\nlow1=40.00\n")
        File(this, "timeline.csv").writeText("timeOffsetMillis,fps,fpsState,cpuTemperatureCelsius,gpuTemperatureCelsius," +
            "batteryTemperatureCelsius,shellTemperatureCelsius\n999,60,VALID,40,38,30,32\n1999,0,GAP,41,38,30,32\n2999,57,VALID,42,39,31,33\n")
        File(this, "frame_times.csv").writeText("eventTimeMillis,timeOffsetMillis,frameIndex,frameTimeNanos\n")
    }

    @Test
    fun swipeAndTabTapChangeThePage() {
        launch()
        for ((t, x) in listOf(0L to 300f, 10L to 200f, 20L to 100f, 30L to 20f))
            // Actions are DOWN at x 300, MOVE twice, then UP at x 20: a leftward swipe of 280 px
            // over 30 ms, which moves from tab 0 to tab 1.
            a.dispatchTouchEvent(MotionEvent.obtain(0, t, if (t == 0L) 0 else if (t == 30L) 1 else 2, x, 200f, 0))
        assertEquals(1, a.tab)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), a.pages.map { it.visibility })
        click("设置")
        assertEquals(2, a.tab)
    }

    @Test
    fun recordsNewestFirstWithDetailTilesAndCharts() {
        record(1000, "旧游戏"); record(2000, "新游戏")
        launch("记录")
        assertEquals(listOf("新游戏", "旧游戏"), texts().filter { it.endsWith("游戏") })
        click("新游戏")
        // 58.5 is avgFps from summary.txt; the fixture leaves other values out, so at least one
        // tile shows --.
        assertTrue(texts().containsAll(listOf("平均帧率", "1% Low", "逐秒低 1%", "功耗", "时长", "58.5", "--")))
        val (fps, temp) = charts()
        assertArrayEquals(floatArrayOf(60f, Float.NaN, 57f), fps.lines.single().v, 0f)
        // Temperature series follow the CSV's CPU, GPU, battery and shell columns in that order.
        assertEquals(listOf("CPU", "GPU", "电池", "壳温"), temp.lines.map { it.name })
        assertArrayEquals(floatArrayOf(40f, 41f, 42f), temp.lines[0].v, 0f)
    }

    // 360 dp 宽：每个图例标签一行放下
    private fun oneLine(vararg s: String) =
        s.forEach { t -> assertEquals(t, 1, all().filterIsInstance<TextView>().single { it.text.toString() == t }.lineCount) }

    /**
     * Native graphics at 360 dp width, so lineCount comes from real text measurement.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun legendTogglesSeriesAndExpandCopiesTheChart() {
        record(2000, "新游戏")
        launch()
        click("新游戏")
        val temp = charts()[1]
        // 全部 appears after a series is hidden and goes away once all series are shown again.
        assertFalse(texts().contains("全部"))
        oneLine("● CPU", "● GPU", "● 电池", "● 壳温")
        click("● GPU")
        assertFalse(temp.isVisible(1))
        assertTrue(texts().contains("全部"))
        oneLine("全部")
        click("全部")
        assertTrue(temp.allVisible())
        assertFalse(texts().contains("全部"))
        // CPU is hidden before expanding, so the enlarged copy must carry each series' visibility.
        click("● CPU")
        tree(temp.parent as View).filterIsInstance<ExpandIcon>().single().performClick()
        idle()
        val big = charts().last()
        assertEquals(3, charts().size)
        // The enlarged chart shares the same lines object rather than a copy.
        assertSame(temp.lines, big.lines)
        assertTrue(big.fillHeight && !big.isVisible(0) && big.isVisible(1))
    }

    @Test
    fun exportZipsTheCsvFilesUnderTheDefaultName() {
        record(2000, "新游戏")
        val out = ByteArrayOutputStream()
        // Writes to the Downloads URI ending in /1 are captured in out.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        launch()
        click("新游戏")
        click("导出")
        val name = all().filterIsInstance<EditText>().single()
        assertEquals("rec_2000.zip", name.text.toString())
        // A blank name falls back to the default rec_2000.zip.
        name.setText("  ")
        click("导出")
        assertEquals("已导出到 Download/XFrame", ShadowToast.getTextOfLatestToast())
        val insert = shadowOf(ctx.contentResolver).insertStatements.single()
        assertEquals("rec_2000.zip", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val zip = ZipInputStream(ByteArrayInputStream(out.toByteArray()))
        // Only the two CSV files go into the zip; summary.txt does not.
        assertEquals(setOf("timeline.csv", "frame_times.csv"), generateSequence { zip.nextEntry?.name }.toSet())
    }

    @Test
    fun deleteRemovesTheDirectoryAndTheRow() {
        val dir = record(2000, "新游戏")
        record(1000, "旧游戏")
        launch("记录")
        click("新游戏")
        click("删除")
        // The first 删除 opens a confirmation, and the second, as the top-most match, confirms it.
        click("删除")
        assertFalse(dir.exists())
        assertEquals(listOf("旧游戏"), texts().filter { it.endsWith("游戏") })
    }

    @Test
    fun aDismissedSheetShowsAgain() {
        launch()
        val s = Sheet(a).title("面板")
        // After dismissNow and a second show, the same sheet must reappear fully opaque.
        s.show(); idle(); s.dismissNow()
        s.show(); idle()
        assertTrue(s.isShowing && texts().contains("面板"))
        assertEquals(1f, s.card.alpha)
        s.dismiss(); idle()
        assertFalse(texts().contains("面板"))
    }

    @Test
    fun connectWithAWrongTokenShowsNotConnected() {
        // The daemon's token differs from the app's, so the connection is closed on it.
        daemon = Daemon.start("other")
        launch()
        click("连接")
        val end = System.currentTimeMillis() + 3000
        // Polls for up to three seconds and runs the looper each time, because the connect result
        // does not arrive synchronously.
        while (!texts().contains("未连接：连接被关闭") && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        assertTrue(texts().contains("未连接：连接被关闭"))
    }

    @Test
    fun slidersStartFromSavedValuesAndSaveChanges() {
        OverlayService.setAlpha(ctx, "overlay", 60)
        launch("设置")
        val (size, alpha) = all().filterIsInstance<SeekBar>()
        // A stored alpha of 60 shows the opacity bar at progress 40 with the label 60%.
        assertEquals(40, alpha.progress)
        assertTrue(texts().contains("60%"))
        size.progress = 30
        // Saving happens in onStopTrackingTouch, called by hand here; progress 30 is stored as
        // scale 80 and shown as 80%.
        shadowOf(size).onSeekBarChangeListener.onStopTrackingTouch(size)
        assertEquals(80, OverlayService.scaleOf(ctx, "overlay"))
        assertTrue(texts().contains("80%"))
    }
}
