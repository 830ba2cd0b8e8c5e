// Stands in for the Facebook SDK's GraphRequest (com.facebook.android), a sign-in service that can't
// be had here: "me" answers with the profile of the account signed in on the LoginManager stand-in.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginManager
import org.json.JSONObject

class GraphResponse(val jsonObject: JSONObject?)

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback?) {

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    var parameters = Bundle()

    /**
     * Returns nothing, unlike the SDK's GraphRequestAsyncTask, and sends no request: the profile
     * is null unless the token matches LoginManager's account.
     */
    fun executeAsync() {
        val account = LoginManager.account?.takeIf { it.token == accessToken?.token }
        // Only the fields asked for, when the parameters name them.
        val fields = parameters.getString("fields")?.split(",")?.map { it.trim() }
        val profile = account?.let { signedIn ->
            JSONObject().apply {
                signedIn.profile.keys().forEach { key -> if (fields == null || key in fields) put(key, signedIn.profile.get(key)) }
            }
        }
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(profile, GraphResponse(profile)) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) = GraphRequest(accessToken, callback)
    }
}
