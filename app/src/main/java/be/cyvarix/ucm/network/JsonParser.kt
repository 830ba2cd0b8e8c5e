/*
 * Turns JSON text and org.json trees into Kotlin objects and lists through one shared Jackson
 * mapper. The overloads that take a child name or a dotted path first move through the tree with
 * org.json. They then turn the node they find back into a string and give it to Jackson. Most
 * overloads return null on a parse or lookup failure rather than throwing.
 * listFromJsonArrayIterated instead drops items that fail to map. Reified inline overloads take
 * the target class from the type argument, and the Class-taking ones serve callers that have no
 * reified type.
 */
package be.cyvarix.ucm.network

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object JsonParser {
    const val SERIALIZER_DATE_FORMAT = "yyyy-MM-dd"
    const val SERIALIZER_DATE_EVENT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ"

    /**
     * Built on first access and shared by all overloads. Unknown JSON properties and unresolvable
     * subtypes are ignored rather than failing. snake_case names map to camelCase properties, so
     * "first_name" fills firstName.
     */
    val mMapper: ObjectMapper by lazy {
        ObjectMapper().registerKotlinModule()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false)
                .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)
    }

    /**
     * Reads the named child object of a top-level object. Malformed text, a missing child or a
     * child that is not an object gives null.
     */
    inline fun <reified T : Any> objectFromJson(jsonString: String, jsonChildName: String): T? {
        try {
            val jsonObject = JSONObject(jsonString).getJSONObject(jsonChildName)
            return objectFromJson<T>(jsonObject.toString())
        } catch (e: JSONException) {
            return null
        }
    }

    inline fun <reified T : Any> objectFromJson(json: JSONObject, jsonChildName: String): T? {
        try {
            val jsonObject = json.getJSONObject(jsonChildName)
            return objectFromJson<T>(jsonObject.toString())
        } catch (e: JSONException) {
            return null
        }
    }

    fun <T> objectFromJson(json: JSONObject, jsonChildName: String, clazz: Class<T>): T? {
        try {
            val jsonObject = json.getJSONObject(jsonChildName)
            return objectFromJson(jsonObject.toString(), clazz)
        } catch (e: JSONException) {
            return null
        }
    }

    /**
     * Parses the text and then hands off to the JSONObject overload, so malformed text and a
     * missing child both give null.
     */
    fun <T> objectFromJson(jsonString: String, jsonChildName: String, clazz: Class<T>): T? {
        try {
            val json = JSONObject(jsonString)
            return objectFromJson(json, jsonChildName, clazz)
        } catch (e: JSONException) {
            return null
        }
    }

    inline fun <reified T : Any> objectFromJson(jsonString: String): T? {
        return objectFromJson(jsonString, T::class.java)
    }


    /**
     * The single-object overloads all end here. The two Jackson exceptions are subtypes of
     * IOException, so they are listed first to print a stack trace.
     */
    fun <T> objectFromJson(jsonString: String, clazz: Class<T>): T? {
        try {
            return mMapper.readValue(jsonString, clazz)
        } catch (e: JsonParseException) {
            e.printStackTrace()
        } catch (e: JsonMappingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            // other read errors silently yield null
        }

        return null
    }

    /**
     * The List<T> collection type makes Jackson map each element to T. With List alone, erasure
     * would leave every element as a map.
     */
    inline fun <reified T : Any> listFromJsonString(jsonString: String): List<T>? {
        try {
            return JsonParser.mMapper.readValue(jsonString, JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, T::class.java)) as List<T>
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    fun <T> listFromJsonString(jsonString: String, clazz: Class<T>): List<T>? {
        try {
            return JsonParser.mMapper.readValue(jsonString, JsonParser.mMapper.typeFactory.constructCollectionType(List::class.java, clazz)) as List<T>
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Maps each element on its own, so an element that fails to map is dropped rather than voiding
     * the whole list. For example, three objects with one bad one give two results. An element
     * that is not a JSON object throws JSONException.
     */
    @Throws(JSONException::class)
    fun <T> listFromJsonArrayIterated(array: JSONArray, clazz: Class<T>): List<T> {
        val list = ArrayList<T?>()
        for (i in 0 until array.length()) {
            val item = objectFromJson(array.getJSONObject(i).toString(), clazz)
            list.add(item)
        }
        return list.filterNotNull()
    }

    /**
     * Turns the array back into a string to reach Jackson, so one failing element makes the whole
     * result null.
     */
    fun <T> listFromJsonArray(array: JSONArray, clazz: Class<T>): List<T>? {
        val string = array.toString()
        return JsonParser.listFromJsonString(string, clazz)
    }

    inline fun <reified T : Any> listFromJsonArray(array: JSONArray): List<T>? {
        val json = array.toString()
        try {
            val mapper: ObjectMapper = JsonParser.mMapper
            return mapper.readValue(json, mapper.typeFactory.constructCollectionType(List::class.java, T::class.java)) as List<T>
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    inline fun <reified T : Any> listFromJsonArray(jsonObject: JSONObject, jsonArrayChildName: String): List<T>? {
        // Splits a dotted path, so "data.items" becomes ["data","items"]. The dot is escaped
        // because split takes a regex.
        val names = jsonArrayChildName.split(("\\.").toRegex())
        return listFromJsonArray(jsonObject, names)
    }

    inline fun <reified T : Any> listFromJsonArray(jsonObject: JSONObject, jsonArrayChildsNames: List<String>): List<T>? {
        try {
            var currentJson: JSONObject = jsonObject
            // Every name but the last is read as a nested object. For ["data","page","items"] the
            // loop visits indices 0 and 1, then "items" is read as an array.
            for (i in 0..jsonArrayChildsNames.size - 1 - 1) {
                currentJson = currentJson.getJSONObject(jsonArrayChildsNames[i])
            }
            val jsonArray = currentJson.getJSONArray(jsonArrayChildsNames[jsonArrayChildsNames.size - 1])
            return JsonParser.listFromJsonArray<T>(jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The outer catch handles malformed text, and the inner one a missing or wrongly typed path
     * segment. Both give null.
     */
    inline fun <reified T : Any> listFromJsonArray(json: String, jsonArrayChildName: String): List<T>? {
        try {
            var jsonObject = JSONObject(json)
            val names = jsonArrayChildName.split(("\\.").toRegex())
            try {
                for (i in 0..names.size - 1 - 1) {
                    jsonObject = jsonObject.getJSONObject(names[i])
                }
                val jsonArray = jsonObject.getJSONArray(names[names.size - 1])
                return JsonParser.listFromJsonArray<T>(jsonArray)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * JSONObject(json) is built inside the try, so malformed text gives null instead of throwing.
     */
    fun <T> listFromJsonArray(json: String, jsonArrayChildName: String, clazz: Class<T>): List<T>? {
        try {
            val names = jsonArrayChildName.split(("\\.").toRegex())
            return listFromJsonArray(JSONObject(json), names, clazz)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    fun <T> listFromJsonArray(jsonObject: JSONObject, jsonArrayChildsNames: List<String>, clazz: Class<T>): List<T>? {
        try {
            var currentJson: JSONObject = jsonObject
            for (i in 0..jsonArrayChildsNames.size - 1 - 1) {
                currentJson = currentJson.getJSONObject(jsonArrayChildsNames[i])
            }
            val jsonArray = currentJson.getJSONArray(jsonArrayChildsNames[jsonArrayChildsNames.size - 1])
            return JsonParser.listFromJsonArray(jsonArray, clazz)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Because of erasure the cast is unchecked, so a wrong T is not caught here but at the point
     * of use. A missing key gives null, while a JSON null comes back as JSONObject.NULL.
     */
    fun <T> valueFromJson(`object`: JSONObject, key: String): T? {
        try {
            return `object`.get(key) as T
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Parses the text first, so malformed input gives null, just as a missing key does.
     */
    fun <T> valueFromJson(jsonString: String, key: String): T? {
        try {
            val jsonObject = JSONObject(jsonString)
            return valueFromJson(jsonObject, key)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }


}
