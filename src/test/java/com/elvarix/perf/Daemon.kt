/*
 * Starts ShellDaemon with the given token in a separate JVM on the daemon.cp classpath. It then
 * tries the daemon's local port every 100 ms, up to 100 times (about ten seconds), before killing
 * it and failing.
 */
package com.elvarix.perf

import java.io.File
import java.net.Socket

// 测试用：ShellDaemon 跑在子进程里（destroy 会退出进程），stubs/ 经 surefire 排在 PATH 前面
object Daemon {
    fun start(token: String): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("daemon.cp"), "com.elvarix.perf.ShellDaemon", token)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(100) {
            try { Socket("127.0.0.1", ShellDaemon.PORT).close(); return p } catch (_: Exception) { Thread.sleep(100) }
        }
        p.destroy(); error("daemon did not start")
    }

    fun stop(p: Process) { p.destroy(); p.waitFor() }
}
