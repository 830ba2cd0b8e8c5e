/*
 * Wraps the default SharedPreferences in typed properties, each stored under a key spelled like
 * the property. mSharedPreferences is lateinit, so initialize must run before any property is read
 * or written; UCM calls it in attachBaseContext. Every setter goes through insert, which picks the
 * editor call from the value's runtime type, and each getter supplies the default returned for a
 * missing key.
 */
package be.cyvarix.ucm

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import java.util.Date
import java.util.Locale

object SharedPrefs {
  lateinit var mSharedPreferences: SharedPreferences

  fun initialize(context: Context) {
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
  }

  /**
   * A null value removes the key and returns early. A value of any type not listed here is neither
   * stored nor removed, and the empty edit is still committed.
   */
  fun insert(key: String, value: Any?) {
    val editor = mSharedPreferences.edit()

    if (value == null) {
      editor.remove(key).apply()
      return
    } else if (value is String) {
      editor.putString(key, value)
    } else if (value is Int) {
      editor.putInt(key, value)
    } else if (value is Float) {
      editor.putFloat(key, value)
    } else if (value is Boolean) {
      editor.putBoolean(key, value)
    } else if (value is Long) {
      editor.putLong(key, value)
    }

    // commit writes synchronously before returning.
    editor.commit()
  }

  var email: String?
    get() = mSharedPreferences.getString("email", null)
    set(value) {
      insert("email", value)
    }
  var pass: String?
    get() = mSharedPreferences.getString("pass", null)
    set(value) {
      insert("pass", value)
    }

  /**
   * Defaults to true when the key is missing, while the other boolean flags default to false.
   */
  var firstTimeFingerprint: Boolean
    get() = mSharedPreferences.getBoolean("firstTimeFingerprint", true)
    set(value) {
      insert("firstTimeFingerprint", value)
    }

  var useFingerprint: Boolean
    get() = mSharedPreferences.getBoolean("useFingerprint", false)
    set(value) {
      insert("useFingerprint", value)
    }

  var neverAskFingerprint: Boolean
    get() = mSharedPreferences.getBoolean("neverAskFingerprint", false)
    set(value) {
      insert("neverAskFingerprint", value)
    }

  var language: String
    get() {
      // With no stored language, the device language is used only if it is fr or de, and it is not
      // saved. Any other language becomes fr and is saved. For example, a device in en gets fr
      // stored, while a device in de returns de and stores nothing.
      var language = mSharedPreferences.getString("language", null)
      if (language == null) {
        language = Locale.getDefault().language
        if (language != "fr" && language != "de") {
          language = "fr"
          insert("language", language)
        }
      }

      return language
    }
    set(value) {
      insert("language", value)
    }

  var fingerPrintIv: String?
    get() = mSharedPreferences.getString("fingerPrintIv", null)
    set(value) {
      insert("fingerPrintIv", value)
    }

  var logged: Boolean
    get() = mSharedPreferences.getBoolean("logged", false)
    set(value) {
      insert("logged", value)
    }

  var token: String?
    get() = mSharedPreferences.getString("token", null)
    set(value) {
      insert("token", value)
    }

  /**
   * A missing key reads as 0, so the getter returns the epoch Date rather than null; setting null
   * removes the key.
   */
  var tokenExpirationDate: Date?
    get() = Date(mSharedPreferences.getLong("tokenExpirationDate", 0))
    set(value) {
      // Stored as epoch milliseconds so the getter can read it back
      insert("tokenExpirationDate", value?.time)
    }

  var client: String?
    get() = mSharedPreferences.getString("client", null)
    set(value) {
      insert("client", value)
    }

  var tokenType: String?
    get() = mSharedPreferences.getString("tokenType", null)
    set(value) {
      insert("tokenType", value)
    }

  var uid: String?
    get() = mSharedPreferences.getString("uid", null)
    set(value) {
      insert("uid", value)
    }

  /**
   * Reads 0 when the key is missing.
   */
  var selectedBabyId: Long
    get() = mSharedPreferences.getLong("selectedBabyId", 0)
    set(value) {
      insert("selectedBabyId", value)
    }

  /**
   * A missing key reads as null. Setting null removes the key.
   */
  var selectedPregnancyId: Long?
    get() = if (mSharedPreferences.contains("selectedPregnancyId")) mSharedPreferences.getLong("selectedPregnancyId", 0) else null
    set(value) {
      insert("selectedPregnancyId", value)
    }

  var lightMode: Boolean
    get() = mSharedPreferences.getBoolean("lightMode", false)
    set(value) {
      insert("lightMode", value)
    }

  var acceptedTerms: Boolean
    get() = mSharedPreferences.getBoolean("acceptedTerms", false)
    set(value) {
      insert("acceptedTerms", value)
    }

  var pushToken: String?
    get() = mSharedPreferences.getString("pushToken", null)
    set(value) {
      insert("pushToken", value)
    }

  var pushTokenSent: Boolean
    get() = mSharedPreferences.getBoolean("pushTokenSent", false)
    set(value) {
      insert("pushTokenSent", value)
    }
}
