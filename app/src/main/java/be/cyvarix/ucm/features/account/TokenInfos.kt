/*
 * Holds the API client identifier and auth token. They are kept in SecurePreferences, with plain
 * SharedPrefs used whenever the secure store throws. fromResponse builds an instance from a JSON
 * response, saveToKeyStore persists it, and fromKeyStore reads it back, returning null unless both
 * values exist.
 */
package be.cyvarix.ucm.features.account

import android.content.Context
import be.cyvarix.ucm.SharedPrefs
import de.adorsys.android.securestoragelibrary.SecurePreferences
import org.json.JSONObject
import timber.log.Timber

data class TokenInfos(var client: String, val token: String) {
    fun saveToKeyStore(context: Context) {
        try {
            Timber.i("Saving TokenInfos in keystore")
            // Writes only when the token differs from the stored one, so client is rewritten only
            // along with a new token.
            val oldToken = SecurePreferences.getStringValue("token", context, null)
            if (token != oldToken) {
                SecurePreferences.setValue("token", token, context)
                SecurePreferences.setValue("client", client, context)
            }
        } catch (e: Exception) {
            //Holding in prefs - KeyStore not available
            SharedPrefs.run {
                client = this@TokenInfos.client
                token = this@TokenInfos.token
            }
        }
        Timber.i("Finished Saving TokenInfos in keystore")
    }

    companion object {
        @JvmStatic
        fun fromKeyStore(context: Context): TokenInfos? {
            var token: String?
            var client: String?
            Timber.i("Fetching TokenInfos from keystore")
            try {
                client = SecurePreferences.getStringValue("client", context, null)
                token = SecurePreferences.getStringValue("token", context, null)
            } catch (e: Exception) {
                //Keystore unavailable - trying with prefs
                client = SharedPrefs.client
                token = SharedPrefs.token
            }
            return if (token != null && client != null) {
                Timber.i("Finished Fetching TokenInfos from keystore")
                TokenInfos(client, token)
            } else
                null
        }

        @JvmStatic
        fun fromResponse(response: String): TokenInfos? {
            try {
                val json = JSONObject(response)
                // The email becomes client; a missing key makes getString throw, and an exception
                // or an empty value returns null.
                val email = json.getString("email")
                val token = json.getString("auth_token")
                if (token.isNotEmpty() && email.isNotEmpty())
                    return TokenInfos(email, token)
            } catch (e: Exception) {
            }
            return null
        }
    }
}
