/*
 * Drives the whole app under Robolectric, one user task per test. Each test seeds the stored
 * config and then launches MainActivity as Android would. After that it acts only through touch
 * events, dialog fields and buttons, web client callbacks and broadcasts. It checks toasts, dialog
 * titles, stored config, the WebView's last URL and lock task state. Dialog steps finish once the
 * main looper is idled, while update checks need polling with awaitUi. The update test serves its
 * own manifest from a local HTTP server, which stopServer shuts down after each test.
 */
package com.belmevex.kiosk

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** One test a job of JOBS.md, each from MainActivity as Android creates it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only the update test starts a server; elsewhere it stays null and stopServer does nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    /**
     * Config must be written before the activity exists, since onCreate reads it; a null PIN also
     * leaves the URL unset, so the app opens first-run setup.
     */
    private fun start(pin: String? = "1234"): MainActivity {
        KioskConfig(app).apply {
            adminPin = pin
            if (pin != null) kioskUrl = "https://portal.example/home"
        }
        // setup() runs create, start, post-create, resume and visible in order, as a real launch
        // does.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The !! fails the test at once if the layout lacks the view.
     */
    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)!!

    private fun Activity.webView() = view<WebView>(R.id.webView)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title(dialog: Dialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Collects EditTexts depth-first in layout order, so the fields line up with submit's values:
     * for setup that is URL, PIN, then PIN again.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [values] into the open dialog's fields and presses its positive button. */
    private fun submit(vararg values: String) {
        val dialog = dialog()
        // zip stops at the shorter list, so surplus values are dropped and surplus fields keep
        // their text.
        fields(dialog.window!!.decorView).zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The paused main looper holds the click's posted work, such as toasts or the next dialog,
        // until this runs it.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null if no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Sends seven ACTION_DOWN events at (x, x) whose event times are gapMs apart. With the
     * defaults they land at 0 to 600 ms inside the corner. The tests expect x = 400 to miss the
     * zone and a 600 ms gap, spanning 3600 ms, to be too slow.
     */
    private fun cornerTaps(activity: Activity, x: Float = 10f, gapMs: Long = 100) = repeat(7) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, it * gapMs, MotionEvent.ACTION_DOWN, x, x, 0))
        idle()
    }

    private fun openSettings(activity: Activity, pin: String = "1234") {
        // The seventh tap opens the PIN prompt, which submit fills and confirms.
        cornerTaps(activity)
        submit(pin)
    }

    private fun chooseSetting(index: Int) {
        // The tests use item 0 to change the URL, 1 to change the PIN, 2 to reload, 3 to check for
        // updates and 4 to exit.
        dialog().listView.performItemClick(null, index, index.toLong())
        idle()
    }

    /** Runs the main looper until [done], while a background thread of the app finishes. */
    private fun awaitUi(done: () -> Boolean) {
        // A ten-second deadline; the final assert turns a timeout into a failure instead of a
        // hang.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            // The sleep gives the app's background work time, and idling then runs whatever it
            // posted to the main thread.
            Thread.sleep(20)
            idle()
        }
        assertTrue(done())
    }

    @Test
    fun firstRunSetupRejectsBadInputThenStartsTheKiosk() {
        // No PIN is stored, so setup opens instead of the kiosk.
        val activity = start(pin = null)
        assertEquals(text(R.string.first_run_title), title(dialog()))
        val urlField = fields(dialog().window!!.decorView)[0]
        assertEquals(BuildConfig.DEFAULT_KIOSK_URL, urlField.text.toString())
        assertEquals(InputType.TYPE_CLASS_TEXT, urlField.inputType and InputType.TYPE_MASK_CLASS)
        // Each bad submit keeps the dialog open and shows a toast: first a wrong scheme, then a
        // two-digit PIN, then a mismatched repeat.
        submit("ftp://portal.example", "1234", "1234")
        assertEquals(text(R.string.err_bad_url), toast())
        submit("https://portal.example/", "12", "12")
        assertEquals(text(R.string.err_bad_pin), toast())
        submit("https://portal.example/", "1234", "1235")
        assertEquals(text(R.string.err_pin_mismatch), toast())
        assertTrue(dialog().isShowing)
        // Surrounding spaces are trimmed before the URL is stored and loaded.
        submit(" https://portal.example/start ", "1234", "1234")
        assertFalse(dialog().isShowing)
        assertEquals("https://portal.example/start", KioskConfig(app).kioskUrl)
        assertTrue(KioskConfig(app).verifyPin("1234"))
        assertEquals("https://portal.example/start", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(shadowOf(activity).isLockTask)
    }

    @Test
    fun kioskLoadsItsUrlPinnedToItsHost() {
        val activity = start()
        val webView = activity.webView()
        assertEquals("https://portal.example/home", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(activity).isLockTask)
        val client = shadowOf(webView).webViewClient
        // A subdomain of the pinned host loads in place, another host is blocked, and a mailto
        // link is not blocked by the client.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.portal.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("mailto:help@portal.example")))
    }

    @Test
    fun offlineOverlayShowsOnMainFrameErrorsUntilAGoodLoad() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val overlay = activity.view<View>(R.id.errorOverlay)
        assertEquals(View.GONE, overlay.visibility)
        client.onPageStarted(webView, "https://portal.example/home", null)
        // A subresource error leaves the overlay hidden; only the main-frame error shows it, and
        // it stays up through onPageFinished.
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), hostLookupError)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(webView, request("https://portal.example/home"), hostLookupError)
        client.onPageFinished(webView, "https://portal.example/home")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(text(R.string.offline_title), activity.view<TextView>(R.id.errorTitle).text.toString())
        // Retry reloads, and the next clean start and finish hides the overlay.
        activity.view<View>(R.id.retryButton).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, "https://portal.example/home", null)
        client.onPageFinished(webView, "https://portal.example/home")
        assertEquals(View.GONE, overlay.visibility)
    }

    /**
     * Records the client's answer in fields instead of passing it to a real WebView.
     */
    private class Request(private val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = android.net.Uri.parse("https://portal.example")
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraIsGrantedOnlyWhenTheAppHoldsIt() {
        val activity = start()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val asked = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        // Without the app permission the page's request is denied and Android is asked for CAMERA.
        assertTrue(asked.denied)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val granted = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.granted)
        // Audio capture is denied even while the camera permission is held.
        val audio = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertTrue(audio.denied)
    }

    @Test
    fun sevenQuickCornerTapsOpenThePinPrompt() {
        val activity = start()
        // Taps in the wrong place, then taps too slow: neither run opens a dialog.
        cornerTaps(activity, x = 400f)
        cornerTaps(activity, gapMs = 600)
        assertNull(ShadowDialog.getLatestDialog())
        cornerTaps(activity)
        assertEquals(text(R.string.pin_title), title(dialog()))
    }

    @Test
    fun pinPromptOpensSettingsOnlyForTheRightPin() {
        val activity = start()
        openSettings(activity, pin = "9999")
        assertEquals(text(R.string.err_wrong_pin), toast())
        // After a wrong PIN the latest dialog has an empty field, ready for the next try.
        assertEquals("", fields(dialog().window!!.decorView)[0].text.toString())
        submit("1234")
        assertEquals(text(R.string.settings_title, BuildConfig.VERSION_NAME), title(dialog()))
    }

    @Test
    fun changeUrlStoresAndLoadsAValidUrl() {
        val activity = start()
        openSettings(activity)
        chooseSetting(0)
        assertEquals(InputType.TYPE_CLASS_TEXT, fields(dialog().window!!.decorView)[0].inputType and InputType.TYPE_MASK_CLASS)
        // Without a scheme the URL is rejected.
        submit("portal.example/other")
        assertEquals(text(R.string.err_bad_url), toast())
        submit("https://other.example/page")
        assertEquals("https://other.example/page", KioskConfig(app).kioskUrl)
        val webView = activity.webView()
        assertEquals("https://other.example/page", shadowOf(webView).lastLoadedUrl)
        // The new client is pinned to the new host, so the old host is now blocked.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://portal.example/")))
    }

    @Test
    fun changePinReplacesTheOldPin() {
        val activity = start()
        openSettings(activity)
        chooseSetting(1)
        // Eight digits is too long for a PIN.
        submit("12345678", "12345678")
        assertEquals(text(R.string.err_bad_pin), toast())
        submit("5678", "8765")
        assertEquals(text(R.string.err_pin_mismatch), toast())
        submit("5678", "5678")
        assertEquals(text(R.string.pin_updated), toast())
        // The old PIN no longer opens settings.
        openSettings(activity)
        assertEquals(text(R.string.err_wrong_pin), toast())
        submit("5678")
        assertEquals(text(R.string.settings_title, BuildConfig.VERSION_NAME), title(dialog()))
    }

    @Test
    fun reloadLoadsThePageAgain() {
        val activity = start()
        openSettings(activity)
        chooseSetting(2)
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
    }

    @Test
    fun updateCheckOffersANewerVersionAndInstallsIt() {
        // Mutable so the server first reports the installed version and later a newer one.
        val versionCode = AtomicInteger(BuildConfig.VERSION_CODE)
        val requests = AtomicInteger()
        // Port 0 picks a free port; the handler counts requests and builds the manifest from the
        // current versionCode and the server's own port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/latest.json") { exchange ->
                requests.incrementAndGet()
                val body = """{"versionCode": ${versionCode.get()}, "versionName": "9.9.9",
                    "apkUrl": "http://127.0.0.1:${address.port}/kiosk.apk"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Stored before start(), since the silent check runs as the kiosk starts.
        KioskConfig(app).updateUrl = "http://127.0.0.1:${server!!.address.port}/latest.json"
        val activity = start()
        // The silent check at the start says nothing while up to date.
        awaitUi { requests.get() == 1 }
        openSettings(activity)
        chooseSetting(3)
        awaitUi { toast() == text(R.string.update_up_to_date, BuildConfig.VERSION_NAME) }

        versionCode.set(BuildConfig.VERSION_CODE + 1)
        openSettings(activity)
        chooseSetting(3)
        awaitUi { title(dialog()) == text(R.string.update_available_title) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Installs not allowed yet: lock task is released and Android is asked to allow them.
        assertFalse(shadowOf(activity).isLockTask)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Installs are allowed now, so accepting the update starts a DownloadManager download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openSettings(activity)
        chooseSetting(3)
        awaitUi { title(dialog()) == text(R.string.update_available_title) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val downloads = app.getSystemService(DownloadManager::class.java)!!
        val id = downloads.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        // Puts a package file at the path the test expects the download to use, then announces
        // completion for that download id as DownloadManager would.
        val apk = File(app.getExternalFilesDir(null), "apk/belmevex-kiosk-update.apk")
        File("target/kiosk.ap_").copyTo(apk, overwrite = true)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        // Completion should open the package through a FileProvider content URI with the APK MIME
        // type.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.belmevex.kiosk.fileprovider/apk/belmevex-kiosk-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun exitReleasesLockTaskAndCloses() {
        val activity = start()
        openSettings(activity)
        chooseSetting(4)
        // Exit asks for confirmation before it unpins and closes.
        assertEquals(text(R.string.exit_title), title(dialog()))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(shadowOf(activity).isLockTask)
        assertTrue(activity.isFinishing)
    }
}
