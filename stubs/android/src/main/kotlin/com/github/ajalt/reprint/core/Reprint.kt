// Stands in for Reprint (com.github.ajalt.reprint:core), the fingerprint device, which these machines
// lack: a sensor is present and enrolled only when a test or the start says so, and so is a scan's result.
package com.github.ajalt.reprint.core

import android.content.Context
import android.os.Handler
import android.os.Looper

enum class AuthenticationFailureReason {
    NO_HARDWARE,
    NO_FINGERPRINTS_REGISTERED,
    AUTHENTICATION_FAILED
}

interface AuthenticationListener {
    fun onSuccess(moduleTag: Int)

    fun onFailure(failureReason: AuthenticationFailureReason?, fatal: Boolean, errorMessage: CharSequence?,
                  moduleTag: Int, errorCode: Int)
}

object Reprint {

    private const val MODULE_TAG = 1

    /** Whether the device has a fingerprint sensor. */
    @JvmStatic
    var hardwarePresent = false

    /** Whether a fingerprint is enrolled on the device. */
    @JvmStatic
    var fingerprintEnrolled = false

    private var waiting: AuthenticationListener? = null

    /**
     * The result of the scans to come: true a recognised finger, false a rejected one, null no finger
     * yet (a scan waits until this is set).
     */
    @JvmStatic
    var nextScanRecognized: Boolean? = null
        set(value) {
            field = value
            waiting?.let { if (value != null) authenticate(it) }
        }

    /**
     * initialize does nothing in this stub, unlike Reprint, which registers its fingerprint module
     * there; here sensor presence and enrollment come only from the two fields above.
     */
    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun isHardwarePresent() = hardwarePresent

    @JvmStatic
    fun hasFingerprintRegistered() = hardwarePresent && fingerprintEnrolled

    /** Starts a scan; the listener hears of it on the main thread. */
    @JvmStatic
    fun authenticate(listener: AuthenticationListener) {
        waiting = null
        val handler = Handler(Looper.getMainLooper())
        when {
            !hardwarePresent -> handler.post {
                listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint sensor", MODULE_TAG, 0)
            }
            !fingerprintEnrolled -> handler.post {
                listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, "No fingerprint enrolled", MODULE_TAG, 0)
            }
            nextScanRecognized == true -> handler.post { listener.onSuccess(MODULE_TAG) }
            nextScanRecognized == false -> handler.post {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, "Fingerprint not recognized", MODULE_TAG, 0)
            }
            else -> waiting = listener
        }
    }

    /** Stops the scan under way: its listener hears nothing more of it. */
    @JvmStatic
    fun cancelAuthentication() {
        waiting = null
    }
}
