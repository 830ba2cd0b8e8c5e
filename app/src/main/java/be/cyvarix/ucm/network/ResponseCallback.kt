/*
 * Turns OkHttp's Callback into overridable hooks plus optional lambdas. Before dispatching a
 * received response, any TokenInfos parsed from the body is stored in ApiRetriever and in the
 * keystore, so this happens for error statuses too. The failure path and a successfully read
 * response both call onAnyResponse before the matching onFailure or onSuccess overload and then
 * the lambda.
 */
package be.cyvarix.ucm.network

import android.util.Log

import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.features.account.TokenInfos

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class ResponseCallback(
        private val successCallback : ((String) -> Unit)? = null,
        private val errorCallback : ((Error?) -> Unit)? = null
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        onAnyResponse()
        onFailure(e)
        // A transport failure has no server body, so the error lambda receives null.
        errorCallback?.invoke(null)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read in full here. An IOException while reading is sent on to
            // onFailure(call, e) in the catch below.
            val responseBody = response.body!!.string()
            val tokenInfos = TokenInfos.fromResponse(responseBody)
            if (responseBody != null) {
                tokenInfos?.let{
                    ApiRetriever.tokenInfos = it
                    it.saveToKeyStore(UCM.context())
                }

                onAnyResponse()
                if(!response.isSuccessful){
                    onFailure(responseBody,response.code)
                    // For a non-2xx status, the Error is built from both the body text and the
                    // status code.
                    errorCallback?.invoke(Error.fromJSON(responseBody,response.code))
                }else{
                    onSuccess(responseBody,response.code)
                    successCallback?.invoke(responseBody)
                }
                response.body!!.close()
            } else {
                Log.e("OkHttpClient","Response null")
            }

        } catch (e: IOException) {
            e.printStackTrace()
            onFailure(call, e)
        }
    }

    open fun onAnyResponse() {}

    open fun onFailure (exception: IOException){

    }

    open fun onFailure (errorString: String, errorCode:Int){

    }

    open fun onSuccess (jsonString : String, code:Int) {

    }
}
