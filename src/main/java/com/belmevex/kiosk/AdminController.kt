/*
 * Drives the kiosk's admin dialogs: a first-run form that can't be dismissed and stores the URL
 * and PIN, a PIN prompt that gates a settings list, and the URL, PIN and exit dialogs opened from
 * that list. Each show method closes the tracked dialog first and then stores its own in
 * openDialog, so at most one tracked dialog is open at a time. Input is checked with the
 * KioskConfig validators and written back to KioskConfig. Reload, update check, URL change and
 * exit are passed to the owner through the constructor callbacks.
 */
package com.belmevex.kiosk

import android.app.Activity
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Owns the admin UI flows: first-run setup, PIN entry, and the settings
 * gateway. Only dialogs are allocated, no persistent views.
 */
class AdminController(
    private val activity: Activity,
    private val config: KioskConfig,
    private val onReload: () -> Unit,
    private val onUrlChanged: () -> Unit,
    private val onCheckUpdate: () -> Unit,
    private val onExitKiosk: () -> Unit,
) {
    /**
     * The dialog currently shown by this controller, replaced by each show method only after
     * dismissOpen has closed the previous one.
     */
    private var openDialog: AlertDialog? = null

    /**
     * Does nothing when no dialog is tracked; clearing the field stops a later call from
     * dismissing the same dialog again.
     */
    private fun dismissOpen() {
        openDialog?.dismiss()
        openDialog = null
    }

    /** First-launch flow: collect URL + admin PIN, then hand off. */
    fun showFirstRunSetup(onComplete: () -> Unit) {
        val container = verticalContainer()
        val urlInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Prefilled with the current URL, which is the build default until a non-blank URL has
            // been saved.
            setText(config.kioskUrl)
            hint = activity.getString(R.string.hint_url)
        }
        val pinField = pinInput(activity.getString(R.string.hint_set_pin))
        val pinConfirm = pinInput(activity.getString(R.string.hint_confirm_pin))

        val intro = TextView(activity).apply {
            text = activity.getString(R.string.first_run_intro)
            setPadding(0, 0, 0, dp(12))
        }
        container.addView(intro)
        container.addView(urlInput)
        container.addView(pinField)
        container.addView(pinConfirm)

        // Closes any earlier dialog before the new one takes over openDialog.
        dismissOpen()
        // The positive button gets a null listener here and its real handler once the dialog is
        // shown, because a builder listener would close the dialog on every click, while this
        // handler leaves it open after a failed check. With setCancelable(false), back and outside
        // taps can't close it, so saving valid input is the only way out.
        openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.first_run_title)
            .setView(container)
            .setCancelable(false)
            .setPositiveButton(R.string.action_save, null)
            .create()
            .also { dialog ->
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val url = urlInput.text.toString().trim()
                        val pin = pinField.text.toString()
                        val pinRepeat = pinConfirm.text.toString()
                        // Checks run in this order and only the first failure is reported: a PIN
                        // "12" confirmed as "34" shows the bad-PIN toast, not the mismatch toast.
                        when {
                            !KioskConfig.isValidUrl(url) -> toast(R.string.err_bad_url)
                            !KioskConfig.isValidPin(pin) -> toast(R.string.err_bad_pin)
                            pin != pinRepeat -> toast(R.string.err_pin_mismatch)
                            else -> {
                                // Once adminPin is stored, isConfigured turns true and
                                // showPinPrompt stops returning early.
                                config.kioskUrl = url
                                config.adminPin = pin
                                dismissOpen()
                                // Runs only after both values are stored and the dialog is closed.
                                onComplete()
                            }
                        }
                    }
                }
            }
        openDialog?.show()
    }

    /** Asks for the admin PIN before opening the settings. */
    fun showPinPrompt() {
        // Before first-run setup has stored a PIN there is nothing to check against, so no prompt
        // is shown.
        if (!config.isConfigured()) return
        val pinInput = pinInput(activity.getString(R.string.hint_enter_pin))
        val container = verticalContainer().apply { addView(pinInput) }

        dismissOpen()
        openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.pin_title)
            .setView(container)
            .setNegativeButton(R.string.action_cancel) { _, _ -> dismissOpen() }
            .setPositiveButton(R.string.action_unlock, null)
            .create()
            .also { dialog ->
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Compares against the stored PIN; an empty entry never matches.
                        if (config.verifyPin(pinInput.text.toString())) {
                            dismissOpen()
                            showSettings()
                        } else {
                            toast(R.string.err_wrong_pin)
                            // A wrong entry clears the field and keeps the prompt open for another
                            // try.
                            pinInput.text?.clear()
                        }
                    }
                }
            }
        openDialog?.show()
    }

    private fun showSettings() {
        // The position of each entry is the index handled in the when below, so moving an entry
        // here needs the same move there.
        val items = arrayOf(
            activity.getString(R.string.settings_change_url),
            activity.getString(R.string.settings_change_pin),
            activity.getString(R.string.settings_reload),
            activity.getString(R.string.settings_check_update),
            activity.getString(R.string.settings_exit),
        )
        dismissOpen()
        openDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.settings_title, BuildConfig.VERSION_NAME))
            .setItems(items) { _, which ->
                when (which) {
                    // Picking an item closes the list; dialog-opening items then replace
                    // openDialog with their own dialog.
                    0 -> showChangeUrl()
                    1 -> showChangePin()
                    // Reload and update check open no further dialog; the work is done by the
                    // owner's callbacks.
                    2 -> onReload()
                    3 -> onCheckUpdate()
                    4 -> confirmExit()
                }
            }
            .setNegativeButton(R.string.action_close) { _, _ -> dismissOpen() }
            .create()
            .also { it.show() }
    }

    private fun showChangeUrl() {
        val urlInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(config.kioskUrl)
        }
        val container = verticalContainer().apply { addView(urlInput) }

        dismissOpen()
        openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.settings_change_url)
            .setView(container)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null)
            .create()
            .also { dialog ->
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Trimmed before validation; the kioskUrl setter trims again when storing.
                        val url = urlInput.text.toString().trim()
                        if (!KioskConfig.isValidUrl(url)) {
                            toast(R.string.err_bad_url)
                        } else {
                            config.kioskUrl = url
                            dismissOpen()
                            // Called only after the new URL is stored, so the owner reads the
                            // updated value.
                            onUrlChanged()
                        }
                    }
                }
            }
        openDialog?.show()
    }

    private fun showChangePin() {
        val pinField = pinInput(activity.getString(R.string.hint_set_pin))
        val pinConfirm = pinInput(activity.getString(R.string.hint_confirm_pin))
        val container = verticalContainer().apply {
            addView(pinField)
            addView(pinConfirm)
        }

        dismissOpen()
        openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.settings_change_pin)
            .setView(container)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_save, null)
            .create()
            .also { dialog ->
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val pin = pinField.text.toString()
                        val pinRepeat = pinConfirm.text.toString()
                        when {
                            // Same ordered checks as first-run setup, without the URL.
                            !KioskConfig.isValidPin(pin) -> toast(R.string.err_bad_pin)
                            pin != pinRepeat -> toast(R.string.err_pin_mismatch)
                            else -> {
                                // Replaces the stored PIN at once; the next PIN prompt needs the
                                // new one.
                                config.adminPin = pin
                                dismissOpen()
                                toast(R.string.pin_updated)
                            }
                        }
                    }
                }
            }
        openDialog?.show()
    }

    /**
     * Exit needs a second confirmation; cancel only closes this dialog.
     */
    private fun confirmExit() {
        dismissOpen()
        openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.exit_confirm) { _, _ ->
                dismissOpen()
                // Reached only from the confirm button, after this dialog is closed.
                onExitKiosk()
            }
            .create()
            .also { it.show() }
    }

    /**
     * Shared body layout for the dialogs: a vertical stack with 20 dp side padding, 8 dp top
     * padding and no bottom padding.
     */
    private fun verticalContainer(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * The numeric password type brings up a number pad and masks the digits; length and digit
     * rules are still enforced by isValidPin on save.
     */
    private fun pinInput(hintText: String): EditText = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = hintText
    }

    /**
     * Converts dp to pixels and truncates: at density 2.625, dp(20) is 52.5, returned as 52.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Short toast from a string resource, used for every validation and confirmation message.
     */
    private fun toast(resId: Int) =
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
}
