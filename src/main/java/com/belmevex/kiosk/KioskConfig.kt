/*
 * Stores the kiosk URL, update URL and admin PIN in private SharedPreferences and holds the rules
 * that URLs and PINs must pass. Reading a URL that is missing or blank gives the build default,
 * and a stored PIN is what marks the kiosk as configured.
 */
package com.belmevex.kiosk

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted kiosk configuration, kept in SharedPreferences.
 */
class KioskConfig(context: Context) {
    /**
     * Uses the application context so the config keeps no reference to the Activity that created
     * it.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value yields the build default; writes are trimmed and applied
     * asynchronously.
     */
    var kioskUrl: String
        get() = prefs.getString(KEY_URL, null)?.takeIf { it.isNotBlank() } ?: BuildConfig.DEFAULT_KIOSK_URL
        set(value) = prefs.edit().putString(KEY_URL, value.trim()).apply()

    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, null)?.takeIf { it.isNotBlank() } ?: BuildConfig.DEFAULT_UPDATE_URL
        set(value) = prefs.edit().putString(KEY_UPDATE_URL, value.trim()).apply()

    var adminPin: String?
        get() = prefs.getString(KEY_PIN, null)
        set(value) = prefs.edit().putString(KEY_PIN, value).apply()

    /**
     * True once any non-empty PIN is stored.
     */
    fun isConfigured(): Boolean = !adminPin.isNullOrEmpty()

    fun verifyPin(entered: String): Boolean = isPinMatch(adminPin, entered)

    companion object {
        const val PREFS_NAME = "belmevex_kiosk_config"
        const val KEY_URL = "kiosk_url"
        const val KEY_UPDATE_URL = "update_url"
        const val KEY_PIN = "admin_pin"

        const val MIN_PIN_LENGTH = 4
        const val MAX_PIN_LENGTH = 6

        fun isValidUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val trimmed = url.trim()
            return trimmed.startsWith("http://") || trimmed.startsWith("https://")
        }

        // Accepts 4 to 6 digits: "1234" and "123456" pass, "123" and "12a4" fail.
        fun isValidPin(pin: String?): Boolean =
            pin != null &&
                pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH &&
                pin.all { it.isDigit() }

        /** A null/empty stored or entered PIN never matches anything. */
        fun isPinMatch(stored: String?, entered: String?): Boolean =
            !stored.isNullOrEmpty() && !entered.isNullOrEmpty() && stored == entered
    }
}
