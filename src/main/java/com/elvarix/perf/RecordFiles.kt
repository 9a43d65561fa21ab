/*
 * Manages the rec_-prefixed recording folders in the app's private files directory. list reads
 * each folder's summary.txt into a RecordInfo, export zips the folder's CSV files to a shared or
 * app-external location, and delete removes the folder. lowSecOf and secFpsOf compute a
 * low-percentile FPS from timeline.csv.
 */
package com.elvarix.perf

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object RecordFiles {

    fun list(ctx: Context): List<RecordInfo> =
        ctx.filesDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("rec_") }
            ?.mapNotNull { d ->
                val s = File(d, "summary.txt")
                if (!s.exists()) return@mapNotNull null
                val kv = s.readLines().mapNotNull {
                    // Lines without '=' or with an empty key are skipped, and the value keeps any
                    // later '='. For example, "a=b=c" yields a → "b=c", and a repeated key keeps
                    // its last value.
                    val idx = it.indexOf('='); if (idx > 0) it.substring(0, idx) to it.substring(idx + 1) else null
                }.toMap()
                // A folder suffix that is not a number gives 0, which sorts that folder last.
                RecordInfo(d, d.name.removePrefix("rec_").toLongOrNull() ?: 0L, kv)
            }
            ?.sortedByDescending { it.startWall }
            ?: emptyList()

    /**
     * 将记录目录下的 CSV 打包成 zip 并导出。
     * 导出名：用户命名 > [RecordInfo.fileName]。
     *  - API 29+：写入 Download/XFrame
     *  - < 29：写到 app 外部目录
     * 返回是否写出成功。
     */
    fun export(ctx: Context, r: RecordInfo, name: String? = null): Boolean {
        return try {
            val exportName = cleanName(name) ?: r.fileName
            val files = r.dir.listFiles()?.filter { it.name.endsWith(".csv") }.orEmpty()
            // Nothing is written when the folder holds no CSV files.
            if (files.isEmpty()) return false
            if (Build.VERSION.SDK_INT >= 29) {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, exportName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/XFrame")
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                // A null Uri from insert or a null stream ends the export with false.
                val out = uri?.let { ctx.contentResolver.openOutputStream(it) } ?: return false
                out.use { writeZip(it, files) }
                true
            } else {
                val out = File(ctx.getExternalFilesDir(null), exportName)
                out.outputStream().use { writeZip(it, files) }
                true
            }
        } catch (e: Exception) { false }
    }

    /** 净化用户输入为文件名（非法字符→-），自动补 .zip；空则返回 null 走默认命名。 */
    fun cleanName(name: String?): String? {
        // Example: "  run/1.zip " becomes "run-1.zip", while ".zip" or a blank name ends up empty
        // and returns null.
        val s = (name ?: "").trim().replace(Regex("[/\\\\:*?\"<>|\\n\\r]"), "-").removeSuffix(".zip").trim()
        return if (s.isEmpty()) null else "$s.zip"
    }

    private fun writeZip(os: OutputStream, files: List<File>) {
        // This avoids wrapping an already buffered stream a second time. Closing the zip stream
        // also closes os.
        ZipOutputStream(if (os is BufferedOutputStream) os else BufferedOutputStream(os)).use { zo ->
            for (f in files) {
                // Entries use only the file name, so the archive is flat.
                zo.putNextEntry(ZipEntry(f.name))
                f.inputStream().use { it.copyTo(zo) }
                zo.closeEntry()
            }
        }
    }

    fun delete(r: RecordInfo): Boolean = r.dir.deleteRecursively()
}

/** 低 pct% 均帧率：取 FPS 最低的 pct%（至少 1 个）样本求平均。样本太少（<10）无意义→null。 */
fun lowSecOf(fps: List<Float>, pct: Int): Double? {
    if (fps.size < 10) return null
    val sorted = fps.sorted()
    // Example: 250 samples at pct 1 average the 2 lowest, while 50 samples give 0, which is raised
    // to 1.
    val k = maxOf(1, sorted.size * pct / 100)
    return sorted.take(k).map { it.toDouble() }.average()
}

// 从 timeline.csv 取 fpsState 为 VALID 的逐秒 FPS
internal fun secFpsOf(dir: File): List<Float>? {
    val tl = File(dir, "timeline.csv"); if (!tl.exists()) return null
    return try {
        val ls = tl.readLines(); if (ls.isEmpty()) return null
        // Columns are found by header name, and rows are split on plain commas with no quote
        // handling.
        val h = ls[0].split(','); val fi = h.indexOf("fps"); val si = h.indexOf("fpsState")
        if (fi < 0 || si < 0) return null
        ls.drop(1).mapNotNull { ln ->
            val c = ln.split(',')
            // Rows whose state is not VALID, or whose fps is missing or not a number, are skipped.
            if (c.getOrNull(si) == "VALID") c.getOrNull(fi)?.toFloatOrNull() else null
        }
    } catch (e: Exception) { null }
}
