package app.belrato.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs
import java.io.File

// The start: with the server replacements of stubs/ up (an update to 1.1 offered), opens the
// real MainActivity as a user launching the app would, prints what the screen shows and saves
// a picture of the window to target/start.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        Stubs.updates.apply { version = "1.1"; apk = File("target/resources.apk").readBytes() }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        fun show(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) println("[${v.javaClass.simpleName}] ${v.text.ifEmpty { v.hint ?: "" }}")
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(a.window.decorView)
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }
}
