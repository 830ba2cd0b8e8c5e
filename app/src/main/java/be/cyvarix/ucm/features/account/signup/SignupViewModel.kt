/*
 * Asks the API whether an email address is free, with at most one such request open at a time.
 * Each call sets a URL-encoded query on one shared, lazily created builder, cancels any earlier
 * Call, and enqueues a fresh GET with the caller's callback.
 */
package be.cyvarix.ucm.features.account.signup

import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.extensions.defaultBuilder
import be.cyvarix.ucm.extensions.generateUrl
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import okhttp3.Call
import okhttp3.Request
import java.net.URLEncoder

class SignupViewModel : ViewModel() {

    private val mEmailRequestBuilder: Request.Builder by lazy {
        ApiRetriever.client.defaultBuilder("check_email")
    }

    private var mEmailRequest: Call? = null

    fun checkEmailAvailability(email: String, callback: ResponseCallback) {
        mEmailRequestBuilder.url(ApiRetriever.client.generateUrl("users/check_email?email=${URLEncoder.encode(email, "UTF-8")}"))

        mEmailRequest?.cancel()

        mEmailRequest = ApiRetriever.client.newCall(mEmailRequestBuilder.method("GET", null).build())

        mEmailRequest?.enqueue(callback)
    }
}
