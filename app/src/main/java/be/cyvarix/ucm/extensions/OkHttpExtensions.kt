/*
 * Builds HTTP calls to the server's "/api/v1/" endpoints and sends them asynchronously. Every
 * request built here goes through defaultBuilder, which sets the URL from generateUrl and a
 * "locale" header, and adds "Authorization" and "client" headers when token info can be found. The
 * sending helpers pass a method and body to request, enqueue the resulting Call with the caller's
 * Callback, and return the Call so the caller can cancel it. emptyRequest only returns a Request
 * and does not send it. getBuilderFromJson turns a two-level JSON object into multipart form
 * fields.
 */
package be.cyvarix.ucm.extensions

import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.features.account.TokenInfos
import be.cyvarix.ucm.network.ApiRetriever
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

fun OkHttpClient.defaultBuilder(path: String): Request.Builder {
    val builder = Request.Builder().url(generateUrl(path))
    builder.header("locale", SharedPrefs.language)

    // The cached token info on ApiRetriever is used first, and the key store is read only when
    // that is null.
    val tokenInfos = ApiRetriever.tokenInfos ?: TokenInfos.fromKeyStore(UCM.context())

    if(tokenInfos != null){
        // Storing the key-store result lets later requests skip the key-store read. If neither
        // source has tokens, the request goes out without auth headers.
        ApiRetriever.tokenInfos = tokenInfos
        builder.header("Authorization", tokenInfos.token)
        builder.header("client", tokenInfos.client)
    }
    return builder
}

fun OkHttpClient.request(path: String, method: String, body: RequestBody?): Call {
    val builder = defaultBuilder(path)
    return newCall(builder.method(method, body).build())
}

fun OkHttpClient.get(path: String, callback: Callback): Call {
    val call = request(path, "GET", null)
    call.enqueue(callback)
    return call
}

fun OkHttpClient.get(path: String, body: RequestBody?, callback: Callback): Call {
    val call = request(path, "GET", body)
    call.enqueue(callback)
    return call
}



/**
 * The path is joined as is, so "users/3" becomes SERVER_URL + "/api/v1/users/3".
 */
fun OkHttpClient.generateUrl(path: String): String {
    return AppConstants.SERVER_URL + "/api/v1/" + path
}
//region general use
fun OkHttpClient.postJsonObject(path: String, jsonString: String, callback: Callback): Call {
    val call = request(path, "POST",
        jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
    call.enqueue(callback)
    return call
}

fun OkHttpClient.postRequestBody(path: String, body: RequestBody, callback: Callback): Call {
    val call = request(path, "POST", body)
    call.enqueue(callback)
    return call
}

fun OkHttpClient.putRequestBody(path: String, body: RequestBody, callback: Callback): Call {
    val call = request(path, "PUT", body)
    call.enqueue(callback)
    return call
}

fun OkHttpClient.putJsonObject(path: String, jsonString: String, callback: Callback): Call {
    val call = request(path, "PUT",
        jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
    call.enqueue(callback)
    return call
}

/**
 * The body is zero bytes with no media type, so methods that need a body, such as POST, can still
 * be sent empty.
 */
fun OkHttpClient.emptyRequest(path: String, method: String): Request {
    return defaultBuilder(path)
        .method(method, ByteArray(0).toRequestBody(null))
        .header("Content-Length", "0").build()
}
//endregion

fun OkHttpClient.postParams(path: String, keyValues: List<String>, callback: Callback): Call {
    // keyValues alternates keys and values, so ["name","Bob","age","3"] gives the form
    // name=Bob&age=3.
    val form = keyValues.toFormBuilder().build()
    val call = request(path, "POST", form)
    call.enqueue(callback)
    return call
}

fun OkHttpClient.delete(path: String, callback: Callback): Call {
    val call = request(path, "DELETE", null)
    call.enqueue(callback)
    return call
}

//region private methods
private fun List<String>.toFormBuilder(): FormBody.Builder {
    val form = FormBody.Builder()
    forEachIndexed { i, item ->
        if (i % 2 == 0) {
            form.add(item, get(i + 1))
        }
    }
    return form
}
//endregion

fun OkHttpClient.getBuilderFromJson(jsonObject: JSONObject): MultipartBody.Builder {
    var builder = MultipartBody.Builder().setType(MultipartBody.FORM)
    try {
        // Only top-level values that are JSON objects are used. {"user":{"name":"A","age":3}}
        // gives the parts user[name]=A and user[age]=3, and a deeper object becomes its JSON text.
        for (outerK in jsonObject.keys()) {
            val outerV = jsonObject.get(outerK)
            if (outerV is JSONObject) {
                for (innerK in outerV.keys()) {
                    val innerV = outerV.get(innerK)
                    if (innerV is String) {
                        builder.addFormDataPart("$outerK[$innerK]", innerV)
                    } else {
                        builder.addFormDataPart("$outerK[$innerK]", innerV.toString())
                    }
                }
            }
        }
    } catch (ignored: JSONException) { }
    return builder
}
