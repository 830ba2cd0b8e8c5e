// Stands in for adorsys' SecurePreferences (de.adorsys.android:securestoragelibrary), which no
// registry here serves: keeps the values in the app's private SharedPreferences (no key store here).
package de.adorsys.android.securestoragelibrary

import android.content.Context

object SecurePreferences {

    private const val FILE_NAME = "SecurePreferences"

    private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun setValue(key: String, value: String, context: Context) {
        // Stored as plain text here; the library encrypts each value with a key from the Android
        // Keystore first.
        preferences(context).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getStringValue(key: String, context: Context, defValue: String?): String? =
            preferences(context).getString(key, defValue)

    @JvmStatic
    fun removeValue(key: String, context: Context) {
        preferences(context).edit().remove(key).apply()
    }
}
