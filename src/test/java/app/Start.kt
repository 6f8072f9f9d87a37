package app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): `mvn -B test -Dtest=Start [-Duri=<deep link>]`. Runs the app from its launcher
 * until its start page shows, prints the texts on the screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
    @Test
    fun run() {
        val run = AppRun(System.getProperty("uri")?.takeIf { it.isNotBlank() })
        val started = run.runUntilStarted()
        println(if (started) "== ${run.current.javaClass.simpleName} shows:" else "== The sync failed: the splash shows its error panel:")
        run.texts().forEach { println("  $it") }
        val decor = run.current.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath}")
    }
}
