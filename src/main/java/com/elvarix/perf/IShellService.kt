package com.elvarix.perf

// 守护进程提供的服务：app 端经 DaemonShell 走 socket，shell 端由 ShellService 实现
interface IShellService {
    fun exec(cmd: String?): String
    fun sample(): String
    fun frames(): String
    fun destroy()

    abstract class Stub : IShellService
}
