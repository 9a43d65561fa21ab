/*
 * Runs in the shell process: accepts loopback connections, checks each client's first frame
 * against the token from args, and answers with VERSION. It then serves one-byte requests with
 * length-prefixed UTF-8 replies. Each connection gets its own thread, but all of them share one
 * ShellService.
 */
package com.elvarix.perf

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Shell-side daemon, started over adb with app_process (see ShellConn.startCommand). Serves one
 * ShellService on 127.0.0.1:46371 to clients whose first frame is the token.
 */
object ShellDaemon {
    const val PORT = 46371
    const val VERSION = 20  // 握手回值，DaemonShell 据此认新版

    // 一帧 = int 字节数 + UTF-8 字节（输出可超 64 KB，不用 writeUTF）
    fun writeStr(out: DataOutputStream, s: String) {
        // The length is the UTF-8 byte count, not the character count.
        val b = s.toByteArray(Charsets.UTF_8)
        out.writeInt(b.size); out.write(b)
    }

    fun readStr(input: DataInputStream): String {
        // Reads exactly the announced number of bytes; a closed stream throws, which ends serve.
        val b = ByteArray(input.readInt())
        input.readFully(b)
        return String(b, Charsets.UTF_8)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val token = args[0]
        val service = ShellService()
        val server = ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))
        while (true) {
            val s = server.accept()
            // Each client runs on a daemon thread; any error ends that client, and its socket is
            // closed.
            thread(isDaemon = true) { runCatching { serve(s, token, service) }; runCatching { s.close() } }
        }
    }

    private fun serve(s: Socket, token: String, service: IShellService) {
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        if (readStr(input) != token) return  // 令牌不符：直接断开
        out.writeInt(VERSION); out.flush()
        while (true) {
            // Opcodes are 1 for exec (followed by a command frame), 2 for sample and 3 for frames.
            // 9 calls destroy and ends the connection, and any other byte, including -1 at end of
            // stream, also ends it.
            val answer = when (input.read()) {
                1 -> service.exec(readStr(input))
                2 -> service.sample()
                3 -> service.frames()
                9 -> { service.destroy(); return }
                else -> return
            }
            writeStr(out, answer); out.flush()
        }
    }
}
