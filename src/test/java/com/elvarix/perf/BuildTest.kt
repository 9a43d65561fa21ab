/*
 * Robolectric checks that a Sheet puts its title, message and button into the activity's content
 * view and leaves it on back. A second test checks that Recorder keeps a session of about 12
 * seconds on disk but drops a 5-second one.
 */
package com.elvarix.perf

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun sheetOpensAndBackDismisses() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContentView(FrameLayout(act))
        val content = act.findViewById<ViewGroup>(android.R.id.content)!!
        val sheet = Sheet(act).title("标题").message("内容")
        sheet.button("好")
        sheet.show()
        // Runs a second of posted main-looper work so showing and dismissing finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(sheet.isShowing)
        assertTrue(tree(content).filterIsInstance<TextView>().map { it.text.toString() }.containsAll(listOf("标题", "内容", "好")))
        act.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(sheet.isShowing)
        // Only the FrameLayout set above is left, so the sheet's views are gone from content.
        assertEquals(1, content.childCount)
    }

    // 按 60 fps 喂 [seconds] 秒的帧再停止
    private fun record(seconds: Double): Pair<Recorder, Summary> {
        val rec = Recorder(RuntimeEnvironment.getApplication(), "游戏", "com.example.game", "Pixel", "15", 0)
        val t0 = System.nanoTime()
        // Timestamps are 16,666,667 ns apart, 60 a second, so 12.1 s gives 726 frames.
        val times = (0 until (seconds * 60).toInt()).map { t0 + it * 16_666_667L }
        // Frames go in as chunks of 15, a quarter second each, with a tick after every chunk.
        times.chunked(15).forEach { rec.onFrames(it, false, false); rec.tick() }
        return rec to rec.stop("manual")
    }

    @Test
    fun recorderKeepsALongSessionAndDropsAShortOne() {
        val (rec, sum) = record(12.1)
        val summary = File(rec.dir, "summary.txt").readLines()
        assertTrue(summary.contains("seconds=12"))
        assertEquals(60.0, sum.avgFps, 1.0)
        assertEquals(listOf(rec.dir), RecordFiles.list(RuntimeEnvironment.getApplication()).map { it.dir })
        val (short, s2) = record(5.0)
        // A 5-second run is too short: its directory is gone and Summary.file is empty.
        assertFalse(short.dir.exists())
        assertEquals("", s2.file)
    }
}
