/*
 * Builds AES/GCM ciphers for a key alias, finding or creating the key on every call. cipher is the
 * single path through the class. With no IV, the provider picks one, which suits encryption only.
 * With an IV, it sets a 128-bit tag, and decryption must pass the same IV and tag length that
 * encryption used. secretKey takes the key from the AndroidKeyStore, generating one there when the
 * alias is new, and otherwise from a raw key file.
 */
package be.cyvarix.ucm.utils.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import be.cyvarix.ucm.UCM

import java.io.File
import java.security.KeyStore
import java.security.Security

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM ciphers on the key of an alias. The key is made and kept in the AndroidKeyStore; only
 * where that provider is absent (before Android 6, or on a JVM host) is it kept in a file of the
 * app's private storage.
 */
class EnCryptor {

    /**
     * A cipher ready to encrypt, with a fresh random IV (its iv).
     */
    fun getCipher(alias: String): Cipher = cipher(alias, Cipher.ENCRYPT_MODE, null)

    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"

        fun cipher(alias: String, mode: Int, iv: ByteArray?): Cipher {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            if (iv == null) cipher.init(mode, secretKey(alias))
            else cipher.init(mode, secretKey(alias), GCMParameterSpec(128, iv))
            return cipher
        }

        private fun secretKey(alias: String): SecretKey {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Security.getProvider(ANDROID_KEY_STORE) == null) {
                val file = File(UCM.context().noBackupFilesDir, "$alias.key")
                if (!file.exists()) {
                    // The first call for an alias writes a random 256-bit key, and later calls
                    // read those same bytes back, so every cipher of one alias shares that key.
                    file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
                }
                return SecretKeySpec(file.readBytes(), "AES")
            }
            // A KeyStore must be loaded before use; load(null) opens the AndroidKeyStore without a
            // file or password.
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            (keyStore.getKey(alias, null) as SecretKey?)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
            generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    // SettingsRepository encrypts with the random IV that getCipher drew
                    .setRandomizedEncryptionRequired(false)
                    .build())
            return generator.generateKey()
        }
    }
}
