/*
 * Holds the app's one daemon connection as shared state: a token kept in shared preferences, the
 * command that starts the daemon with it, and connect and onDaemonLost, which set service and
 * reason and then call listener.
 */
package com.elvarix.perf

import android.content.Context
import java.security.SecureRandom

// app 端的守护进程连接：令牌、启动命令、当前连接与状态监听
object ShellConn {
    @Volatile var service: IShellService? = null
        private set
    @Volatile var reason = "服务未启动"   // 未连接的原因
        private set
    var listener: (() -> Unit)? = null    // 连接状态变化，可能在后台线程回调

    fun token(ctx: Context): String {
        val sp = ctx.getSharedPreferences("shell", Context.MODE_PRIVATE)
        sp.getString("token", null)?.let { return it }
        // 8 random bytes as lowercase hex, giving 16 characters, created only when none is stored.
        val t = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp.edit().putString("token", t).apply()
        return t
    }

    // 电脑上执行：后台起 app_process 跑 ShellDaemon
    fun startCommand(ctx: Context) =
        "adb shell \"CLASSPATH=\$(pm path ${ctx.packageName} | cut -d: -f2) nohup app_process /system/bin " +
            "com.elvarix.perf.ShellDaemon ${token(ctx)} >/dev/null 2>&1 &\""

    /** Blocks, so call it off the main thread. Returns null once connected, else why not. */
    fun connect(ctx: Context): String? {
        val d = DaemonShell(token(ctx))
        // service is set only after ping succeeds; any exception's message becomes the reason.
        val why = try { d.ping(); service = d; null } catch (e: Exception) { e.message ?: "连接被关闭" }
        if (why != null) { service = null; reason = why }
        listener?.invoke()
        return why
    }

    fun onDaemonLost(d: DaemonShell) {
        // A loss report from a connection that is no longer current is ignored.
        if (service !== d) return
        service = null; reason = "服务连接断开"
        listener?.invoke()
    }
}
