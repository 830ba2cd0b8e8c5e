/*
 * Keeps the profile being edited in userData and compares it with the user cached in Realm.
 * loadUser seeds userData from Realm, and hasEdited checks the edits against a fresh Realm read.
 * editProfile sends the user and consents, parses the returned user, saves user and consents to
 * Realm, updates the stored email values and then posts the results. checkEmailAvailability sends
 * GET requests and keeps only the latest one running.
 */
package be.cyvarix.ucm.features.account.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.extensions.defaultBuilder
import be.cyvarix.ucm.extensions.generateUrl
import be.cyvarix.ucm.models.Consent
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import de.adorsys.android.securestoragelibrary.SecurePreferences
import io.realm.Realm
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class SettingsViewModel : ViewModel() {
    val userLoader = ObjectsLoader<User>()
    val userData = MutableLiveData<User>()

    /**
     * Opened when the view model is created, used by loadUser and hasEdited, and closed in
     * onCleared.
     */
    val mRealm: Realm = Realm.getDefaultInstance()

    private var mEmailRequest: Call? = null
    /**
     * Built once and reused, and each check sets a new URL on it.
     */
    private val mEmailRequestBuilder by lazy { ApiRetriever.client.defaultBuilder("check_email") }
    var emailExists: Boolean = false

    var consents: List<Consent> = ArrayList()

    /**
     * postValue delivers on the main thread later, so userData.value still holds the old user
     * right after this call.
     */
    fun loadUser() = userData.postValue(User.currentUser(mRealm))

    fun editProfile(consents: List<Consent>, block: () -> Unit) {
        // Without a network nothing happens: no loading state is posted and block is not called.
        if (userLoader.isNetworkAvailable()) {
            userLoader.postLoading()

            val user = userData.value

            if (user != null) ApiRetriever.editProfile(user, consents, ResponseCallback({ response ->
                val newUser = try {
                    // The response must be a JSON object with a "user" object. Malformed JSON
                    // gives null, and then none of the success steps below run.
                    JsonParser.objectFromJson(JSONObject(response).getJSONObject("user").toString(), User::class.java)
                } catch (e: JSONException) {
                    null
                }

                if (newUser != null) {
                    // Opens its own Realm instance inside the callback and closes it after the
                    // transaction.
                    Realm.getDefaultInstance().use {
                        it.executeTransaction { db ->
                            db.insertOrUpdate(newUser)
                            // The saved answers become the cache that hasEdited compares with.
                            db.insertOrUpdate(consents)
                        }
                    }

                    // The returned user's email must not be null, or `!!` throws here.
                    ApiRetriever.tokenInfos?.client = newUser.email!!
                    SecurePreferences.setValue("client", newUser.email!!, UCM.context())
                    SharedPrefs.email = newUser.email
                    SharedPrefs.client = newUser.email

                    userData.postValue(newUser)
                    userLoader.postSuccessResult(newUser)
                    // Runs last, after Realm, the stored values and the LiveData have been
                    // updated.
                    block()
                }
            }, { error ->
                userLoader.postError(error?.message)
            }))
        }
    }

    // Missing values count as empty, so a missing user compares like one with blank fields
    fun hasEdited(): Boolean {
        val newUser = userData.value
        val currentUser = User.currentUser(mRealm)
        // Every field except birthDate is compared as text with null read as empty. birthDate is
        // compared directly, so a null date against a set date counts as edited.
        return !(newUser?.firstname.orEmpty() == currentUser?.firstname.orEmpty() &&
                newUser?.lastname.orEmpty() == currentUser?.lastname.orEmpty() &&
                newUser?.email.orEmpty() == currentUser?.email.orEmpty() &&
                newUser?.password.orEmpty() == currentUser?.password.orEmpty() &&
                newUser?.passwordConfirmation.orEmpty() == currentUser?.passwordConfirmation.orEmpty() &&
                newUser?.passwordGenerated.orEmpty() == currentUser?.passwordGenerated.orEmpty() &&
                newUser?.professionalStatus.orEmpty() == currentUser?.professionalStatus.orEmpty() &&
                newUser?.postCode.orEmpty() == currentUser?.postCode.orEmpty() &&
                newUser?.countryCode.orEmpty() == currentUser?.countryCode.orEmpty() &&
                newUser?.birthDate == currentUser?.birthDate &&
                newUser?.phoneNumber.orEmpty() == currentUser?.phoneNumber.orEmpty())
    }

    fun checkEmailAvailability(email: String, callback: ResponseCallback) {
        mEmailRequestBuilder.url(ApiRetriever.client.generateUrl("users/check_email?email=${URLEncoder.encode(email, "UTF-8")}"))

        // Cancelling the earlier call keeps one check in flight. OkHttp reports a cancelled call
        // to its callback as a failure.
        if (mEmailRequest != null) mEmailRequest?.cancel()
        mEmailRequest = ApiRetriever.client.newCall(mEmailRequestBuilder.method("GET", null).build())
        mEmailRequest?.enqueue(callback)
    }

    override fun onCleared() {
        // Closes the Realm instance opened when the view model was created.
        mRealm.close()
        super.onCleared()
    }
}
