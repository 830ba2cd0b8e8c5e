/*
 * Shows a modal fingerprint prompt in one of two modes, first-time setup or login, and records the
 * outcome in SharedPrefs.useFingerprint. The builder gets the custom layout and the negative
 * button before the dialog is built. show() fills in the texts for the mode, then starts a Reprint
 * scan with the dialog itself as the listener. Reprint reports the result through onSuccess or
 * onFailure, which update the result text and icon and then call the matching callback. dismiss()
 * cancels the scan.
 */
package be.cyvarix.ucm.views

import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.DrawableCompat

import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.colorById

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.ajalt.reprint.core.AuthenticationFailureReason
import com.github.ajalt.reprint.core.AuthenticationListener
import com.github.ajalt.reprint.core.Reprint

/**
 * The builder block runs before the dialog exists, so it reads the constructor's state value;
 * assigning state later changes only what show() does, not the negative button.
 */
class FingerprintDialog(
    builder: MaterialDialog.Builder?,
    var state: String,
    private val successCallback: () -> Unit,
    private val failureCallback: (() -> Unit)? = null
      ) : MaterialDialog(
    builder?.apply {
        customView(R.layout.layout_fingerprint_dialog, false)
        canceledOnTouchOutside(false)
        negativeText(if (state == STATE_LOGIN) R.string.app_cancel else R.string.fingerprint_dialog_setup_button_refuse)
        // Refusing during setup turns fingerprint login off
        onNegative { dialog, which ->  if (state == STATE_SETUP) SharedPrefs.useFingerprint = false
                           // firstTimeFingerprint is cleared on refusal in both modes; only the
                           // first statement depends on state.
                           SharedPrefs.firstTimeFingerprint = false}
        onNeutral { dialog, which ->  }
    }
), AuthenticationListener {

    companion object {

        /**
         * Only these two codes are handled; any other state makes show() set no texts and no
         * neutral button.
         */
        const val STATE_SETUP = "1"
        const val STATE_LOGIN = "2"
    }

    override fun show() {
        when (state) {
            STATE_SETUP -> {
                setTitle(R.string.fingerprint_dialog_setup_title)
                customView?.findViewById<TextView?>(R.id.contentTextview)?.setText(R.string.fingerprint_dialog_setup_message)
            }

            STATE_LOGIN -> {
                setTitle(R.string.fingerprint_dialog_setup_title)
                customView?.findViewById<TextView?>(R.id.contentTextview)?.setText(R.string.fingerprint_dialog_login_message)
                setActionButton(DialogAction.NEUTRAL, R.string.fingerprint_dialog_login_button_use_password)
            }
        }

                // The window is shown before the scan starts, so the result views exist when a
                // callback arrives; any exception from either step is printed and not rethrown to
                // the caller.
                try {
                    super.show()
                    Reprint.authenticate(this)
                } catch (e: Exception) {
                    e.printStackTrace()
        }
    }

    override fun dismiss() {
        // Closing the dialog, by a button or a cancel, stops the scan, so a later touch reaches
        // no callback.
        Reprint.cancelAuthentication()
        super.dismiss()
    }

    override fun onFailure(
        failureReason: AuthenticationFailureReason?,
        fatal: Boolean,
        errorMessage: CharSequence?,
        moduleTag: Int,
        errorCode: Int
                          ) {
        // Every failure, fatal or not, turns fingerprint login off; the dialog stays open and
        // shows the error message.
        SharedPrefs.useFingerprint = false

        customView?.findViewById<TextView?>(R.id.resultTextView)?.apply {
            text = errorMessage
            alpha = 1f
            textSize = 14f
            setTextColor(context.colorById(R.color.color_failure_orange))
        }

        customView?.findViewById<AppCompatImageView?>(R.id.resultImageView)?.apply {
            setImageResource(R.drawable.ic_warning_white_24dp)
            // The tint goes on the image view's background, so the layout must give that view a
            // background or this line throws.
            DrawableCompat.setTint((background!!), context.colorById(R.color.color_failure_orange))
        }

        // The optional failure callback runs only after the warning state is drawn.
        failureCallback?.invoke()

    }

    override fun onSuccess(moduleTag: Int) {
        // A recognised finger turns fingerprint login on, in both setup and login mode.
        SharedPrefs.useFingerprint = true

        customView?.findViewById<TextView?>(R.id.resultTextView)?.apply {
            text = context.getString(R.string.fingerprint_dialog_fingerprint_recognized)
            alpha = 1f
            textSize = 14f
            setTextColor(context.colorById(R.color.colorPrimary))
        }

        customView?.findViewById<AppCompatImageView?>(R.id.resultImageView)?.apply {
            setImageResource(R.drawable.ic_done_white_24dp)
            DrawableCompat.setTint((background!!), context.colorById(R.color.colorPrimary))
        }

        // The dialog does not close itself here; the callback runs after the success state is
        // drawn.
        successCallback()
    }
}
