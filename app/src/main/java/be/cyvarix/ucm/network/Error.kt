/*
 * Builds an Error from an error response body. A single "error" string is used as it is. Otherwise
 * every message under "errors" is joined, each followed by a newline. A body that cannot be
 * parsed, or has neither key, gives an empty message with the given code.
 */
package be.cyvarix.ucm.network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Error(val message: String, val code: Int? = null) {

    companion object {

        @JvmStatic
        fun fromJSON(jsonString: String, code : Int? = null): Error {
            try {
                val json = JSONObject(jsonString)

                if (json.has("error")){
                    return Error(json.getString("error"), code)
                }
                if (json.has("errors")) {
                    var string = ""
                    val jsonElement = JSONObject(jsonString).get("errors")
                    // For the array form, ["a","b"] becomes "a\nb\n".
                    if (jsonElement is JSONArray) {
                        for (i in 0 until jsonElement.length()) {
                            string += jsonElement[i].toString() + "\n"
                        }
                    } else if (jsonElement is JSONObject) {
                        // For the object form, each field holds an array.
                        // {"email":["taken"],"name":["short"]} gives "taken\nshort\n", in the
                        // order the keys are iterated.
                        for (elemName in jsonElement.keys()) {
                            val array = (jsonElement[elemName] as JSONArray)
                            for (i in 0 until array.length()) {
                                string += array[i].toString() + "\n"
                            }
                        }
                    }
                    return Error(string, code)
                } else {
                    return Error("", code)
                }
            } catch (e: JSONException) {
                // Malformed JSON is not passed on; the caller gets an empty message but keeps the
                // code.
                return Error("", code)
            }

        }
    }
}
