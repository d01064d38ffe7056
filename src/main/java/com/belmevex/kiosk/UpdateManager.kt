/*
 * Checks a remote JSON manifest on a background thread and, when it offers a higher version code,
 * leads the user through a dialog, a DownloadManager download and a hand-off to the system package
 * installer. Control runs from checkForUpdate to promptInstall, startInstall, download and
 * registerCompletion, and the broadcast receiver then calls installApk once the matching download
 * finishes. The receiver and downloadId fields link a download to its completion callback, and
 * unregister is the public way to drop the receiver. releaseLockForInstall is called just before
 * the app leaves for the system settings screen or the installer.
 */
package com.belmevex.kiosk

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Over-the-air updater. In the background it fetches [KioskConfig.updateUrl],
 * a small JSON manifest:
 *
 *   {
 *     "versionCode": 12,
 *     "versionName": "1.4.0",
 *     "apkUrl": "https://updates.example/belmevex-kiosk-1.4.0.apk",
 *     "notes": "Optional release notes shown in the prompt."
 *   }
 *
 * If the manifest's versionCode is greater than the installed one, prompt the
 * user, download the APK via [DownloadManager], release the lock task, then
 * hand the APK to the package installer through a [FileProvider] content uri.
 *
 * Fails silently — network/parse/install errors degrade to a toast at most.
 */
class UpdateManager(
    private val activity: Activity,
    private val config: KioskConfig,
    private val releaseLockForInstall: () -> Unit,
) {

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String?,
    )

    companion object {
        /**
         * Used for the connect timeout and for the read timeout, so each is limited on its own.
         */
        private const val TIMEOUT_MS = 8_000

        /** Is [manifestCode] newer than the installed [currentCode]? */
        fun isNewer(manifestCode: Int, currentCode: Int): Boolean = manifestCode > currentCode

        /** Parse a manifest JSON body into [UpdateInfo], or null if invalid. */
        fun parseManifest(json: String): UpdateInfo? = try {
            val o = JSONObject(json)
            val code = o.optInt("versionCode", -1)
            val url = o.optString("apkUrl", "")
            if (code < 0 || url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
                null
            } else {
                UpdateInfo(
                    versionCode = code,
                    versionName = o.optString("versionName", code.toString()),
                    apkUrl = url,
                    notes = o.optString("notes", "").ifBlank { null },
                )
            }
        } catch (_: Exception) {
            null
        }

        /**
         * A blocking call with no catch of its own: URL and I/O exceptions reach the caller, which
         * is why checkForUpdate wraps it.
         */
        private fun fetchManifest(url: String): UpdateInfo? {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "GET"
            return try {
                // Any status other than 200 gives null; the finally block still disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                parseManifest(body)
            } finally {
                conn.disconnect()
            }
        }
    }

    private var receiver: BroadcastReceiver? = null
    /**
     * -1 means nothing is queued yet; completions with any other id are ignored.
     */
    private var downloadId: Long = -1L

    /**
     * Check for an update in the background; if one exists, prompt the user.
     * Other outcomes are only reported by toast when [silent] is false.
     */
    fun checkForUpdate(silent: Boolean) {
        // The network fetch runs off the main thread, and the result is posted back to it because
        // dialogs and toasts need the UI thread.
        Thread {
            val info = try {
                fetchManifest(config.updateUrl)
            } catch (_: Exception) {
                null
            }
            activity.runOnUiThread {
                when {
                    // For example, a manifest with code 12 and an installed code of 11 shows the
                    // prompt, whether or not silent is set.
                    info != null && isNewer(info.versionCode, BuildConfig.VERSION_CODE) -> promptInstall(info)
                    // The manifest was read but is not newer.
                    !silent && info != null -> toast(
                        activity.getString(R.string.update_up_to_date, BuildConfig.VERSION_NAME))
                    // A null info means the fetch or the parse failed; in silent mode no branch
                    // matches and nothing is shown.
                    !silent -> toast(activity.getString(R.string.update_check_failed))
                }
            }
        }.start()
    }

    private fun promptInstall(info: UpdateInfo) {
        val msg = buildString {
            append(activity.getString(R.string.update_available_body, info.versionName))
            info.notes?.let { if (it.isNotBlank()) append("\n\n").append(it) }
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(msg)
            .setNegativeButton(R.string.update_later, null)
            .setPositiveButton(R.string.update_install) { _, _ -> startInstall(info) }
            .show()
    }

    private fun startInstall(info: UpdateInfo) {
        // Android 8+: must allow "install unknown apps" for our package. If not
        // yet granted, release the lock and open the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            // The method returns without downloading, so after granting the permission the user
            // has to start the update again.
            toast(activity.getString(R.string.update_allow_installs))
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            // The lock is released first so that the system settings screen can come to the front.
            releaseLockForInstall()
            try { activity.startActivity(intent) } catch (_: Exception) {}
            return
        }
        download(info)
    }

    private fun download(info: UpdateInfo) {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // This directory and file name match setDestinationInExternalFilesDir below, so dest is
        // the file DownloadManager writes.
        val dir = File(activity.getExternalFilesDir(null), "apk")
        dir.mkdirs()
        val dest = File(dir, "belmevex-kiosk-update.apk")
        // Removing an old copy means the existence check on completion refers to this download.
        if (dest.exists()) dest.delete()

        val req = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle(activity.getString(R.string.app_name))
            .setDescription(activity.getString(R.string.update_downloading, info.versionName))
            .setDestinationInExternalFilesDir(activity, "apk", "belmevex-kiosk-update.apk")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // Register a one-shot completion receiver and install on success.
        registerCompletion(dest)
        // The id is stored so the receiver can pick out this download's broadcast.
        downloadId = dm.enqueue(req)
        toast(activity.getString(R.string.update_downloading, info.versionName))
    }

    private fun registerCompletion(target: File) {
        // Any earlier receiver is dropped, so at most one stays registered.
        unregister()
        val completionReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // ACTION_DOWNLOAD_COMPLETE arrives for every finished download, not only this one.
                if (id != downloadId) return
                unregister()
                // Only existence is checked here; installApk checks the archive itself.
                if (target.exists()) installApk(target)
                else toast(activity.getString(R.string.update_check_failed))
            }
        }
        receiver = completionReceiver
        ContextCompat.registerReceiver(
            activity, completionReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    private fun installApk(file: File) {
        // Only hand over an archive of this very package: the installer then
        // requires it to carry the same signing certificate as the installed app.
        val archive = try {
            // getPackageArchiveInfo gives null for a file it cannot parse as an APK, and flags 0
            // is enough because only the package name is read.
            activity.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (_: Exception) {
            null
        }
        // A null archive also fails this comparison, so the file is deleted and the failure toast
        // is shown.
        if (archive?.packageName != activity.packageName) {
            file.delete()
            toast(activity.getString(R.string.update_check_failed))
            return
        }
        releaseLockForInstall()
        // The authority is the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The flag lets the installer read the content uri without any file-system access of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            toast(activity.getString(R.string.update_check_failed))
        }
    }

    /**
     * Can be called repeatedly; an exception from unregistering is ignored and the field is
     * cleared either way.
     */
    fun unregister() {
        receiver?.let {
            try { activity.unregisterReceiver(it) } catch (_: Exception) {}
        }
        receiver = null
    }

    private fun toast(s: String) {
        // LENGTH_LONG keeps messages such as the permission hint on screen longer.
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show()
    }
}
