package com.belmevex.kiosk

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * WebChromeClient that grants the camera to pages when the app holds the
 * camera permission. Everything other than VIDEO_CAPTURE is denied.
 */
class KioskChromeClient(
    private val hasCameraPermission: () -> Boolean,
    private val requestCameraPermission: () -> Unit,
) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only video capture is considered. An audio-plus-video request is granted video only.
        val wantsCamera = request.resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
        if (!wantsCamera) {
            request.deny()
            return
        }
        if (hasCameraPermission()) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // Ask the OS for the permission; this request is denied meanwhile.
            requestCameraPermission()
            // The page must ask again after the OS grants the permission. This request has already
            // been denied.
            request.deny()
        }
    }
}
