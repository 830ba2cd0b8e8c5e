// Stands in for the Facebook SDK's LoginManager and LoginResult (com.facebook.android), a sign-in service
// that can't be had here: signs in the account that a test or the start sets, else reports a cancel.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>)

class LoginManager private constructor() {

    /** An account that signs in: its token, user id and Graph profile (first_name, last_name, email...). */
    class Account(val token: String, val userId: String, val profile: JSONObject)

    private var callback: FacebookCallback<LoginResult>? = null

    /** The token of the session signed in, null after logOut. */
    var currentAccessToken: AccessToken? = null
        private set

    /**
     * The callbackManager is ignored, and the result is posted straight to this callback, whereas
     * the SDK delivers it through the manager's onActivityResult.
     */
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        val account = account
        Handler(Looper.getMainLooper()).post {
            if (account == null) {
                callback?.onCancel()
            } else {
                val token = AccessToken(account.token, account.userId)
                currentAccessToken = token
                callback?.onSuccess(LoginResult(token, permissions.orEmpty().toSet()))
            }
        }
    }

    fun logOut() {
        currentAccessToken = null
    }

    companion object {
        private val instance = LoginManager()

        /** The account that a sign-in gives; null: the person cancels. */
        @JvmStatic
        var account: Account? = null

        @JvmStatic
        fun getInstance() = instance
    }
}
