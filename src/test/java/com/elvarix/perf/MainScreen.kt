/*
 * Not a test but a launcher: it opens MainActivity at 360 dp xhdpi with native graphics and draws
 * the laid-out decor view into a bitmap of the same size. It then writes the bitmap to
 * target/main.png and prints that file's absolute path.
 */
package com.elvarix.perf

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// 启动示例（不是测试）：在宿主 Robolectric 里打开 MainActivity，原生绘制窗口存为 target/main.png
// mvn -q test -Dtest=MainScreen
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainScreen {
    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File("target/main.png")
        // PNG is lossless, so the quality of 100 is ignored.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(f.absolutePath)
    }
}
