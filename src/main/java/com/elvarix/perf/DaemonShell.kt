/*
 * Implements IShellService by forwarding each call to ShellDaemon over a loopback TCP socket. Each
 * Binder thread lazily opens and keeps its own connection in a ThreadLocal, and opening sends the
 * token and requires ShellDaemon.VERSION back. A call writes an op byte and an optional string,
 * then reads one string reply.
 */
package com.elvarix.perf

import android.os.RemoteException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class DaemonShell(private val token: String) : IShellService.Stub() {

    // 每个 Binder 线程复用自己的连接
    private class Conn(val socket: Socket, val input: DataInputStream, val output: DataOutputStream)
    private val local = ThreadLocal<Conn>()

    private fun open(): Conn {
        val s = Socket()
        /**
         * Connect gives up after 600 ms, and the 15 s read timeout turns a stalled reply into
         * call's error path.
         */
        s.connect(InetSocketAddress("127.0.0.1", ShellDaemon.PORT), 600)
        s.tcpNoDelay = true
        s.soTimeout = 15000 // 防读卡死
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val output = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        val b = try {
            ShellDaemon.writeStr(output, token); output.flush()
            // 握手回一个 int：新版 daemon 回 20，否则视为旧版
            input.readInt()
        } catch (e: IOException) { runCatching { s.close() }; throw e } // 握手失败也关掉本 socket
        if (b != ShellDaemon.VERSION) { runCatching { s.close() }; throw OldVersion() }
        return Conn(s, input, output)
    }

    // 连接断开时通知 ShellConn，并丢弃本线程的旧连接
    private fun call(op: Int, arg: String?): String {
        // isClosed only reflects a local close, so a socket dropped by the peer is reused and
        // fails inside the try below.
        val c = local.get()?.takeIf { !it.socket.isClosed } ?: open().also { local.set(it) }
        return try {
            c.output.writeByte(op)
            if (arg != null) ShellDaemon.writeStr(c.output, arg)
            c.output.flush()
            ShellDaemon.readStr(c.input)
        } catch (e: Exception) {
            runCatching { c.socket.close() }; local.set(null) // 下次重新握手
            ShellConn.onDaemonLost(this)
            throw RemoteException("服务连接断开")
        }
    }

    // 只握手验证对端是新版 daemon，不发指令
    fun ping() { local.set(open()) }

    /**
     * A null command is sent as an empty string, so op 1 always carries an argument.
     */
    override fun exec(cmd: String?): String = call(1, cmd ?: "")
    override fun sample(): String = call(2, null)
    override fun frames(): String = call(3, null)
    override fun destroy() {
        // 失败直接忽略
        try { call(9, null) } catch (_: Exception) {}
    }

    // 握手回值不符：对端是旧版 daemon
    class OldVersion : IOException("服务版本旧了，需要重新执行启动命令")
}
