/*
 * Sends a push token to the backend and sets SharedPrefs.pushTokenSent to true only when the
 * request succeeds; on failure it just logs the error.
 */
package be.cyvarix.ucm.fcm

import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import timber.log.Timber

object FCMUtils {
    @JvmStatic
    fun registerForPush(token: String) {
        Timber.d("Token refreshed ! : $token")
        ApiRetriever.registerForPushes(token, ResponseCallback({
            Timber.d(it)
            SharedPrefs.pushTokenSent = true
        }, {
            Timber.e(it?.message)
        }))
    }
}
