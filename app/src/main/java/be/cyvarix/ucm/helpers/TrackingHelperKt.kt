@file:JvmName("TrackingHelperKt")

package be.cyvarix.ucm.helpers

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * requireActivity() throws if the fragment is not attached, so call this only while attached.
 */
fun Fragment.logScreen(screenName: String, params: Bundle? = null) {
    requireActivity().logScreen(screenName, params)
}

fun Activity.logScreen(screenName: String, params: Bundle? = null) {
    TrackingHelper.logScreen(this, screenName, params)
}
