/*
 * Runs ShellConn and DaemonShell against a real ShellDaemon child process, or against a fake
 * server on the same port, under Robolectric. Every process a test starts goes into procs, and
 * down() destroys each one and waits for it, which frees the port for the next test. ShellConn
 * keeps global state in service and listener, so the test that sets listener puts it back to null.
 */
package com.elvarix.perf

import android.os.RemoteException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DaemonTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val procs = ArrayList<Process>()
    private fun daemon() = Daemon.start(ShellConn.token(ctx)).also { procs += it }
    private fun shell() = DaemonShell(ShellConn.token(ctx))
    /**
     * Drops the header line and keeps only the numeric timestamp lines.
     */
    private fun times(frames: String) = frames.lines().drop(1).mapNotNull { it.toLongOrNull() }

    @After
    fun down() = procs.forEach { it.destroy(); it.waitFor() }

    @Test
    fun connectsRunsCommandsAndDropsALostDaemon() {
        val d = daemon()
        // connect returns null on success and an error message otherwise.
        assertNull(ShellConn.connect(ctx))
        val sh = ShellConn.service!!
        assertEquals("hi\n", sh.exec("echo hi"))
        var told = 0
        ShellConn.listener = { told++ }
        Daemon.stop(d)
        assertThrows(RemoteException::class.java) { sh.exec("echo hi") }
        assertNull(ShellConn.service)
        // Losing the daemon makes exec throw, clears service and calls the listener exactly once.
        assertEquals(1, told)
        assertNotNull(ShellConn.connect(ctx))   // 端口已无人监听
        ShellConn.listener = null
    }

    @Test
    fun wrongTokenAndOldDaemonAreRefused() {
        daemon()
        // Replaces the stored token, so the one sent no longer matches the daemon's.
        ctx.getSharedPreferences("shell", 0).edit().putString("token", "wrong").commit()
        assertNotNull(ShellConn.connect(ctx))
        assertNull(ShellConn.service)
        // Stops the real daemon to free the port; procs is cleared so the @After hook does not
        // stop it again.
        down(); procs.clear()
        // The fake server reads the client's first string, answers with the int 19 and holds the
        // socket briefly; connect must report this as an old daemon.
        ServerSocket(ShellDaemon.PORT, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            thread {
                server.accept().use { s ->
                    ShellDaemon.readStr(DataInputStream(s.getInputStream()))
                    DataOutputStream(s.getOutputStream()).writeInt(19)
                    Thread.sleep(300)
                }
            }
            assertEquals(DaemonShell.OldVersion().message, ShellConn.connect(ctx))
        }
    }

    @Test
    fun framesGiveOnlyNewTimestampsAndResTheCrop() {
        daemon()
        val sh = shell()
        // The first call only selects the layer, so it returns the header with zero timestamps.
        assertEquals("com.example.game 16666666 0 0", sh.frames().trim())   // 先选定图层
        Thread.sleep(300)
        val a = sh.frames()
        assertTrue(a.startsWith("com.example.game 16666666 "))
        Thread.sleep(300)
        val b = times(sh.frames())
        assertTrue(times(a).isNotEmpty() && b.isNotEmpty())
        assertTrue(b.first() > times(a).last())
        // Later calls return only timestamps after the previous batch, spaced exactly 16,666,666
        // ns.
        assertTrue(b.zipWithNext().all { (x, y) -> y - x == 16666666L })
        assertEquals("1080 2400", sh.exec("@res"))
    }

    @Test
    fun threadsOfAProcessByName() {
        daemon()
        // exec -a gives the sleep process the name com.test.busy so that @threads can find it by
        // that name.
        val p = ProcessBuilder("bash", "-c", "exec -a com.test.busy sleep 30").start().also { procs += it }
        Thread.sleep(300)
        val out = shell().exec("@threads com.test.busy").lines()
        val pid = p.pid().toString()
        assertEquals(pid, out[0].split(' ')[0])
        assertTrue(out.any { it.startsWith("$pid ") && it.endsWith(" sleep") })
        // An unmatched process name answers "none".
        assertEquals("none", shell().exec("@threads com.test.none"))
    }

    @Test
    fun sampleSplitsProcStatOnWhitespace() {
        daemon()
        val lines = shell().sample().lines().map { it.split(' ') }
        val stat = lines.first { it.size == 3 && it[0] == "0" }
        assertTrue(stat[1].toLong() > 0 && stat[1].toLong() >= stat[2].toLong())
        // On the host the gpu line carries -1 for both values.
        assertEquals(listOf("-1", "-1"), lines.first { it[0] == "gpu" }.drop(1))
        assertTrue(lines.any { it[0] == "ddrfreq" })
    }

    @Test
    fun destroyEndsTheDaemon() {
        val d = daemon()
        shell().destroy()
        // destroy makes the daemon exit on its own with code 0 within five seconds.
        assertTrue(d.waitFor(5, TimeUnit.SECONDS))
        assertEquals(0, d.exitValue())
    }
}
