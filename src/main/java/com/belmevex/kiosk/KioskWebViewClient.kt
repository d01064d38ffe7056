package com.belmevex.kiosk

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps top-level http(s) navigation pinned to the configured kiosk host and
 * surfaces load state. Navigations to any other host are blocked; non-http(s)
 * schemes are left to the WebView.
 */
class KioskWebViewClient(
    private val allowedHost: String?,
    private val onMainFrameError: (String?) -> Unit,
    private val onPageStarted: () -> Unit,
    private val onPageDone: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Returning false lets the WebView handle non-http(s) schemes itself.
        if (!isHttp(uri)) return false
        // Fail closed: an http(s) URI with no host is dropped rather than
        // loaded, so a malformed authority can never bypass the allowlist.
        val host = uri.host ?: return true
        // A null allowedHost disables the host check, so every http(s) host loads.
        // In this callback true cancels the navigation and false lets it proceed.
        return allowedHost != null && !hostMatches(host, allowedHost)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onPageStarted.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onPageDone.invoke()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors from subresources such as images or scripts are ignored. Only failures of the
        // top-level page are reported.
        if (request.isForMainFrame) {
            onMainFrameError.invoke(request.url?.toString())
        }
    }

    companion object {
        /** Exact host or a real subdomain of it. A tail match is not enough:
         * "evil-portal.example" must not count as "portal.example". */
        fun hostMatches(host: String, allowedHost: String): Boolean {
            val h = host.lowercase()
            val a = allowedHost.lowercase()
            // Case-insensitive. With "portal.example", "APP.Portal.Example" matches, but
            // "portal.example.net" does not.
            return h == a || h.endsWith(".$a")
        }

        /** True for http and https URIs. */
        fun isHttp(uri: Uri): Boolean = uri.scheme == "http" || uri.scheme == "https"
    }
}
