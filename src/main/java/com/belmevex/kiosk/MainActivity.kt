/*
 * Runs the app as a locked full-screen web kiosk. onCreate builds the stored config, the updater
 * and the admin dialogs, and links them through callbacks. It then either starts the kiosk at once
 * or shows first-run setup, which calls startKiosk once it succeeds. Every URL load installs a new
 * web client, and that client's page and error callbacks share the loadFailed flag to drive the
 * offline overlay. Every touch passes through dispatchTouchEvent, where quick repeated taps in the
 * top-left corner open the PIN prompt.
 */
package com.belmevex.kiosk

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belmevex.kiosk.databinding.ActivityMainBinding

/**
 * The launcher activity: a full-screen WebView pinned to the configured kiosk URL. Creates the
 * config, the admin UI, the updater and the WebView clients, and joins them.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var config: KioskConfig
    private lateinit var updateManager: UpdateManager
    private lateinit var admin: AdminController
    private val cornerTaps = CornerTapDetector()

    /** Set by a main-frame error and cleared when the next load starts. */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        config = KioskConfig(this)
        // The updater gets stopLockTask as a callback so it can unpin the screen itself; the
        // update test expects lock task to be off once the user accepts an update.
        updateManager = UpdateManager(this, config, releaseLockForInstall = ::stopLockTask)
        admin = AdminController(
            this,
            config,
            onReload = { binding.webView.reload() },
            onUrlChanged = ::loadKioskUrl,
            onCheckUpdate = { updateManager.checkForUpdate(silent = false) },
            onExitKiosk = {
                stopLockTask()
                finish()
            },
        )
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // The chrome client decides only through these lambdas: the camera test expects a page's
        // camera request to be denied while the app lacks CAMERA, which fires this runtime
        // request, and to be granted once the app holds it.
        binding.webView.webChromeClient = KioskChromeClient(
            hasCameraPermission = {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
            },
            requestCameraPermission = {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            },
        )
        binding.retryButton.setOnClickListener { binding.webView.reload() }

        // Without a stored config nothing is loaded or pinned until setup succeeds.
        if (config.isConfigured()) startKiosk() else admin.showFirstRunSetup(::startKiosk)
    }

    private fun startKiosk() {
        // The page starts loading before the screen is pinned, and the update check runs last and
        // silent, so an up-to-date result shows no message.
        loadKioskUrl()
        startLockTask()
        updateManager.checkForUpdate(silent = true)
    }

    /** Loads the stored URL with a client pinned to its host. */
    private fun loadKioskUrl() {
        val url = config.kioskUrl
        // A new client is built for each load so the allowed host follows the current URL. A URL
        // without a host gives null, and the tests show a null host lets navigation go anywhere. A
        // failed main frame still reaches onPageDone, so the flag keeps the overlay up until a
        // later load starts and finishes without error.
        binding.webView.webViewClient = KioskWebViewClient(
            allowedHost = Uri.parse(url).host,
            onMainFrameError = {
                loadFailed = true
                binding.errorOverlay.visibility = View.VISIBLE
            },
            onPageStarted = { loadFailed = false },
            onPageDone = { if (!loadFailed) binding.errorOverlay.visibility = View.GONE },
        )
        binding.webView.loadUrl(url)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Converted on every event, so the 80 dp zone is 80 px at density 1 and 240 px at density
        // 3.
        val zonePx = (CORNER_ZONE_DP * resources.displayMetrics.density).toInt()
        // Only ACTION_DOWN counts, so moves and lifts add no taps; registerTap is evaluated last,
        // so taps outside the corner never reach the counter.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
            CornerTapDetector.isInTopLeftCorner(ev.x, ev.y, zonePx) &&
            cornerTaps.registerTap(ev.eventTime)
        ) {
            admin.showPinPrompt()
        }
        // The event is always passed on, so the page also receives corner taps, including the one
        // that opens the prompt.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        updateManager.unregister()
        super.onDestroy()
    }

    companion object {
        /**
         * Side of the square hot zone, in dp, measured from the window's top-left corner.
         */
        const val CORNER_ZONE_DP = 80
        private const val REQUEST_CAMERA = 1
    }
}
