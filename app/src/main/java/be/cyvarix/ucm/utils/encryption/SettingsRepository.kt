/*
 * Stores string settings encrypted in the default SharedPreferences. setProperty encrypts the
 * UTF-8 bytes under KEY_ALIAS with the caller's IV and saves base64(iv):base64(ciphertext).
 * getProperty splits that text, decodes both halves and decrypts with the same alias, so the IV
 * needed for reading travels with each value.
 */
package be.cyvarix.ucm.utils.encryption

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64

import javax.crypto.Cipher

/**
 * Encrypted properties, kept in the default preferences beside SharedPrefs. A value is encrypted
 * with the key of KEY_ALIAS and the IV given, and stored with that IV.
 */
object SettingsRepository {
    // The alias of the cipher AppUtils takes the IV from
    private const val KEY_ALIAS = "mystuff"

    class Property(val data: String?)

    /**
     * A null value removes the property.
     */
    fun setProperty(key: String, value: String?, iv: ByteArray, context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (value == null) {
            preferences.edit().remove(key).apply()
            return
        }
        val encrypted = EnCryptor.cipher(KEY_ALIAS, Cipher.ENCRYPT_MODE, iv).doFinal(value.toByteArray(Charsets.UTF_8))
        preferences.edit().putString(key, encode(iv) + ":" + encode(encrypted)).apply()
    }

    /**
     * The data is null when the property was never set.
     */
    fun getProperty(key: String, context: Context): Property {
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
                ?: return Property(null)
        // Base64 never contains ':', so a value that setProperty wrote splits into exactly two
        // parts; a stored string without ':' makes the destructuring throw.
        val (iv, encrypted) = stored.split(":").map { Base64.decode(it, Base64.NO_WRAP) }
        return Property(String(EnCryptor.cipher(KEY_ALIAS, Cipher.DECRYPT_MODE, iv).doFinal(encrypted), Charsets.UTF_8))
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
