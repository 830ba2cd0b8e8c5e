/*
 * Drives sign-in for three modes tracked in loginMode, and reports outcomes on two observable
 * channels: userLoader for email/password login and facebookResult for the Facebook flow.
 * Credential login runs loginWithCredentials, then login, then ApiRetriever, then
 * createUserFromResponse. That last step parses the server JSON and replaces the stored User in
 * Realm before the loader receives it. For the Facebook flow, setupFacebook must register its
 * callback on facebookCallBackManager before login starts. A success triggers a Graph "me" request
 * whose fields become a FacebookResult, while a cancel or error posts null. Callers exchange that
 * token with the server through loginWithFacebook.
 */
package be.cyvarix.ucm.features.account.login

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.extensions.safeValue
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

open class LoginViewModel : ViewModel() {

    val realm: Realm = Realm.getDefaultInstance()

    /**
     * Holds one of the LOGIN_MODE constants: a Facebook success sets FACEBOOK and
     * loginWithCredentials sets CREDENTIALS, while nothing here sets FINGERPRINT.
     */
    var loginMode = LOGIN_MODE_CREDENTIALS

    var email: String? = null
    var password: String? = null

    val userLoader = ObjectsLoader<User>()

    /**
     * Must receive the activity result of the Facebook login so that the callback registered in
     * setupFacebook fires.
     */
    val facebookCallBackManager = CallbackManager.Factory.create()!!
    val facebookResult = MutableLiveData<FacebookResult>()

    companion object {
        const val LOGIN_MODE_CREDENTIALS = 0
        const val LOGIN_MODE_FACEBOOK = 1
        const val LOGIN_MODE_FINGERPRINT = 2
    }

    init {
        Timber.d("init LoginViewModel")
    }

    /**
     * When isNetworkAvailable is false nothing is posted, so observers see no state change;
     * otherwise loading is posted before the request starts.
     */
    fun login(email: String, password: String) {
        if (userLoader.isNetworkAvailable()) {
            userLoader.postLoading()

            ApiRetriever.login(email, password, ResponseCallback({ response ->
                val user = createUserFromResponse(response)
                // A response that cannot be parsed into a User posts an error.
                user?.let { userLoader.postSuccessResult(it) } ?: userLoader.postError(null)
            }, { error ->
                userLoader.postError(error?.message)
            }))
        }
    }

    fun loginWithFacebook(facebookResult: FacebookResult, callback: ResponseCallback) {
        ApiRetriever.loginWithFacebook(facebookResult.token, callback)
    }

    fun setupFacebook() {
        LoginManager.getInstance().registerCallback(facebookCallBackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                loginMode = LOGIN_MODE_FACEBOOK
                Timber.i("FB Login Success !! \n" + loginResult)
                val accessToken = loginResult.accessToken

                // The me request runs asynchronously, and a null jsonObject or a missing field
                // yields an empty string, so every FacebookResult carries non-null names and
                // email.
                val request = GraphRequest.newMeRequest(accessToken) { jsonObject, response ->
                    Timber.i("json FB : $jsonObject")
                    val firstname = jsonObject?.safeValue("first_name") ?: ""
                    val lastname = jsonObject?.safeValue("last_name") ?: ""
                    val email = jsonObject?.safeValue("email") ?: ""

                    // Marks the loader completed before the Facebook result is posted.
                    userLoader.loadingState.postValue(ObjectsLoader.STATE_COMPLETED)
                    facebookResult.postValue(FacebookResult(accessToken.token, email, firstname, lastname, accessToken.userId))
                }

                val parameters = Bundle()
                parameters.putString("fields", "id,name,email,first_name,last_name")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Timber.e("FB Login Cancelled !")
                facebookResult.postValue(null)
            }

            override fun onError(exception: FacebookException) {
                Timber.e("FB Login Error ! " + exception.localizedMessage)
                facebookResult.postValue(null)
            }
        })
        // Clears any existing Facebook session right after registering, so the next login does not
        // reuse a previous session.
        LoginManager.getInstance().logOut()
    }

    /**
     * Stores the credentials on the view model, then delegates to login.
     */
    fun loginWithCredentials(email: String, password: String) {
        loginMode = LOGIN_MODE_CREDENTIALS
        this.email = email
        this.password = password
        login(email, password)
    }

    /**
     * Returns null when the body is not JSON or lacks a "user" object; otherwise the parsed User
     * is saved through its own Realm instance, which use closes, and then returned.
     */
    fun createUserFromResponse(json: String) : User? {
        val user = try {
            val userJson = JSONObject(json).getJSONObject("user").toString()
            JsonParser.objectFromJson(userJson, User::class.java)
        } catch (exception: JSONException) {
            null
        }

        user?.apply {
            // The email is read from the top level of the response, outside the user object
            JsonParser.valueFromJson<String>(json, "email")?.let {
                this.email = it
            }

            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    // Make sure to clear objects table here first, to avoid duplication when creating a user
                    it.delete(User::class.java)
                    it.insertOrUpdate(this)
                }
            }
        }
        return user
    }

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    /**
     * userId comes from the Facebook access token and may be null.
     */
    open class FacebookResult(val token: String, val email: String, val firstName: String, val lastname: String, val userId: String?)

}
