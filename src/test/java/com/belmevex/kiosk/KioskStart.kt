/*
 * Launches MainActivity under Robolectric with native graphics, so drawing produces real pixels,
 * then idles the main looper so posted work runs. It saves the window as a PNG. If a dialog is
 * showing, such as first-run setup on empty config, it prints the title and saves the dialog too.
 * Otherwise it prints the loaded URL and whether lock task is on.
 */
package com.belmevex.kiosk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Window
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app in its host, Robolectric, as Android would: `mvn -B test -Dtest=KioskStart`.
 * Prints what the screen shows and writes PNGs of it under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        snapshot(activity.window, "target/kiosk-window.png")
        val dialog = ShadowDialog.getLatestDialog()
        // Comparing with true treats a null dialog as none.
        if (dialog?.isShowing == true) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            println("Dialog open: $title")
            snapshot(dialog.window!!, "target/kiosk-dialog.png")
        } else {
            val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            println("WebView loaded $url; lock task ${if (shadowOf(activity).isLockTask) "on" else "off"}")
        }
    }

    private fun snapshot(window: Window, path: String) {
        val view = window.decorView
        // Sizes are raised to at least 1 because createBitmap rejects zero, which a view with no
        // layout yet reports.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote $path")
    }
}
