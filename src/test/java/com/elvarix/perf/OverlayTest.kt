/*
 * Starts OverlayService under Robolectric with overlay drawing allowed and inspects the one window
 * it adds through the shadow window manager. Tests that need live data start a real ShellDaemon
 * subprocess and wait in wall-clock time, running the main looper every 50 ms, because frames
 * arrive from other threads. Services and the daemon are stopped after each test. The last two
 * tests call the parsers Snapshot.parse and ThreadStat.between directly.
 */
package com.elvarix.perf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var daemon: Process? = null
    private val services = ArrayList<ServiceController<OverlayService>>()

    @After
    fun down() {
        services.forEach { it.destroy() }   // 否则其工作线程还在取帧
        daemon?.let { Daemon.stop(it) }
    }

    private fun start() = Robolectric.buildService(OverlayService::class.java).also {
        // Permission is granted before create so that the service can add its window.
        ShadowSettings.setCanDrawOverlays(true); it.create(); services += it
    }

    private fun window(): View =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views.single()

    private fun button() = tree(window()).filterIsInstance<OverlayIcon>().single()
    private fun shown() = tree(window()).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * Waits in real time rather than shadow time, pumping the looper so that results from the
     * daemon and the service's worker thread can post.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun connect() {
        daemon = Daemon.start(ShellConn.token(ctx))
        assertNull(ShellConn.connect(ctx))
    }

    @Test
    fun showsNotConnectedThenLiveFps() {
        ShellConn.connect(ctx)   // 守护进程未启动：断开之前的连接
        start()
        idle(700)
        assertTrue(shown().contains("未连接"))
        button().performClick()
        assertEquals("未检测到前台应用", ShadowToast.getTextOfLatestToast())
        connect()
        idle(3000)   // 首次选图层后，再攒满一秒的帧
        assertFalse(shown().contains("未连接"))
        // Exactly one numeric text, the live fps, must show, and it must be near the daemon's 60
        // fps.
        assertTrue(shown().mapNotNull { it.toIntOrNull() }.single() in 45..65)
    }

    @Test
    fun recordsASessionFromTheButton() {
        val zip = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), zip)
        connect()
        start()
        idle(1500)
        button().performClick()
        assertTrue(button().recording)
        // 11.5 s of recording passes the 10-second minimum named in the short-session toast.
        idle(11500)
        button().performClick()
        assertFalse(button().recording)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存"))
        val r = RecordFiles.list(ctx).single()
        assertEquals("com.example.game", r.game)
        val valid = File(r.dir, "timeline.csv").readLines().drop(1).map { it.split(',') }.filter { it[2] == "VALID" }
        // At least 9 whole seconds are VALID, each at 58–62 fps, and more than 500 frame rows
        // amount to roughly ten seconds at 60 fps.
        assertTrue(valid.size >= 9)
        assertTrue(valid.all { it[1].toInt() in 58..62 })
        assertTrue(File(r.dir, "frame_times.csv").readLines().size > 500)
        // 停止时按 summary 的文件名导出 zip
        val insert = shadowOf(ctx.contentResolver).insertStatements.single()
        assertEquals(r.fileName, insert.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        val names = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).let { z -> generateSequence { z.nextEntry?.name }.toSet() }
        // The zip holds session.csv as well as the two CSVs.
        assertTrue(names.containsAll(listOf("session.csv", "timeline.csv", "frame_times.csv")))
    }

    @Test
    fun aShortSessionIsNotKept() {
        connect()
        start()
        idle(1500)
        button().performClick()
        // Two seconds is under the minimum, so no rec_ directory is left.
        idle(2000)
        button().performClick()
        assertEquals("录制不足 10 秒，未保存", ShadowToast.getTextOfLatestToast())
        assertTrue(ctx.filesDir.listFiles()!!.none { it.name.startsWith("rec_") })
    }

    @Test
    fun sizeAndOpacityApplyAtOnceAndSurviveARestart() {
        val svc = start()
        val w = button().layoutParams.width
        OverlayService.setAlpha(ctx, "overlay", 40)
        OverlayService.setScale(ctx, "overlay", 150)
        // Alpha 40 maps to a window alpha of 0.4, and scale 150 to one and a half times the width,
        // with no restart.
        assertEquals(0.4f, window().alpha)
        assertEquals(w * 3 / 2, button().layoutParams.width)
        svc.destroy(); services.clear()
        // A fresh service reads the saved values back.
        start()
        assertEquals(0.4f, window().alpha)
        assertEquals(w * 3 / 2, button().layoutParams.width)
    }

    @Test
    fun snapshotParsesSampleTextAndBattery() {
        // The per-core lines put core-0 at 1,800,000 of 2,400,000 and online, and core-1 at 0 and
        // offline, read as 1800 and 2400 MHz. Temperatures are in thousandths, so cpuT takes 45.5,
        // the higher of the two cpu zones.
        val a = "0 1800000 2400000 1\n1 0 2400000 0\n0 1000 400\n1 1000 1000\ncpu-0 41000\ncpu-1 45500\n" +
            "gpu-0 39000\nddr 37000\nbattery 31000\ntz_shell 33000\ngpu 55 680\nddrfreq 2092000 800000\n"
        // Power is 4000 mV times 500,000 µA of discharge, which gives 4.0 V × 0.5 A = 2.0 W; level
        // 40 of scale 50 is 80.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50))
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        val first = Snapshot.parse(a, null, ctx)
        // Only core-0's counters move, by 200 and 100, giving a load of 50. Core-1 is unchanged,
        // and the first snapshot has no previous one, so those loads stay -1.
        val s = Snapshot.parse(a.replace("0 1000 400", "0 1200 500"), first, ctx)
        assertArrayEquals(doubleArrayOf(-1.0, -1.0), first.load, 0.0)
        assertArrayEquals(doubleArrayOf(50.0, -1.0), s.load, 0.0)
        assertArrayEquals(intArrayOf(1800, 0), s.curMhz)
        assertArrayEquals(intArrayOf(2400, 2400), s.maxMhz)
        assertArrayEquals(booleanArrayOf(true, false), s.online)
        assertEquals(listOf(45.5, 39.0, 37.0, 31.0, 33.0), listOf(s.cpuT, s.gpuT, s.ddrT, s.batT, s.shellT))
        // ddrfreq 2092000 becomes 2092 MHz.
        assertEquals(listOf(55, 680, 2092, 80), listOf(s.gpuBusy, s.gpuMhz, s.ddrMhz, s.level))
        assertEquals(2.0, s.powerW!!, 1e-9)
        assertFalse(s.plugged)
    }

    @Test
    fun threadLoadIsTheTickChangeOverTime() {
        // Between 1.0e9 and 1.5e9 ns, tid 43 gains 30 ticks, so 30 × 1e9 / 0.5e9 = 60, and tid 42
        // gains 20, giving 40. Tid 44 is gone and tid 45 has no earlier row, so both drop out.
        val a = "42 1000000000\n42 100 0 0-7 main\n43 50 1 0-3 Render Thread\n44 10 2 - gone\n"
        val b = "42 1500000000\n42 120 3 0-7 main\n43 80 2 0-3 Render Thread\n45 5 1 - new\n"
        val l = ThreadStat.between(a, b)
        assertEquals(listOf(43, 42), l.map { it.tid })
        assertEquals(listOf(60.0, 40.0), l.map { it.load })
        assertEquals(listOf(2, "0-3", "Render Thread"), listOf(l[0].core, l[0].allowed, l[0].name))
        // A different pid in the header makes the two answers incomparable, so the list is empty.
        assertTrue(ThreadStat.between(a, b.replaceFirst("42 ", "41 ")).isEmpty())
    }
}
