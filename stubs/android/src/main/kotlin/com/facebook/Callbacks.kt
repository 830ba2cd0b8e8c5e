// Stands in for the Facebook SDK's callback types (com.facebook.android), a sign-in service that can't be had here.
package com.facebook

import android.content.Intent

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String, val userId: String)

/** Holds the callback a sign-in reports to; no Facebook activity runs, so it has no result to read. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            // Always false and forwards nothing, unlike the SDK, which passes results to
            // registered callbacks.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}
