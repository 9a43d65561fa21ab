package com.elvarix.perf

/** One thread's load over the last interval, in percent of one core. */
class ThreadStat(val tid: Int, val load: Double, val core: Int, val allowed: String, val name: String) {
    companion object {
        /**
         * From two `@threads` answers of the same pid: the change in ticks (100 a second) over the
         * change in the header's nanoTime. Highest load first; empty when they can't be compared.
         */
        fun between(prev: String?, cur: String): List<ThreadStat> {
            val a = rows(prev ?: return emptyList()) ?: return emptyList()
            val b = rows(cur) ?: return emptyList()
            val dt = b.second - a.second
            if (a.first != b.first || dt <= 0) return emptyList()
            return b.third.mapNotNull { (tid, f) ->
                val old = a.third[tid]?.get(1)?.toLongOrNull() ?: return@mapNotNull null
                val ticks = (f[1].toLongOrNull() ?: return@mapNotNull null) - old
                ThreadStat(tid, ticks * 1e9 / dt, f[2].toIntOrNull() ?: -1, f[3], f.getOrElse(4) { "" })
            }.sortedByDescending { it.load }
        }

        // (pid, nanoTime, tid → fields "tid ticks core allowed name")
        private fun rows(text: String): Triple<Int, Long, Map<Int, List<String>>>? {
            val lines = text.trim().lines()
            val head = lines.first().split(' ')
            val pid = head[0].toIntOrNull() ?: return null
            val at = head.getOrNull(1)?.toLongOrNull() ?: return null
            val map = lines.drop(1).map { it.split(' ', limit = 5) }.filter { it.size >= 4 }
                .mapNotNull { f -> f[0].toIntOrNull()?.let { it to f } }.toMap()
            return Triple(pid, at, map)
        }
    }
}
