package be.cyvarix.ucm.features.services.forms

import android.content.Context

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.appContext

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

//region Allocation Form
fun Boolean.toHumanString(context: Context): String = context.getString(if (this) R.string.app_yes else R.string.app_no)

fun Date.toHumanString(): String = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRENCH).format(this)

fun JSONArray.addElement(key: String, rawKey: String, value: Any?, extraKeysValues: List<Pair<String, String>>? = null) {
    var stringValue = value?.toString() ?: ""
    // Booleans become a localized yes/no label for display. For example, true gives the app_yes
    // text.
    stringValue = if (value is Boolean) {
        value.toHumanString(appContext)
    } else {
        stringValue
    }

    this.put(JSONObject()
            .put("key", key)
            .put("raw_key", rawKey)
            .put("value", stringValue)
            .apply {
                if (value is Boolean) {
                    // Keeps the machine-readable "true"/"false" next to the localized label.
                    this.put("raw_value", value.toString())
                }
            }
            .apply {
                // Added last, so an extra pair using an existing key replaces that entry.
                extraKeysValues?.forEach { pair ->
                    this.put(pair.first, pair.second)
                }
            })
}
//endregion
