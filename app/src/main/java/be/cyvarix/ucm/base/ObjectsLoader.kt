/*
 * Loads objects of type T from the API path and publishes the outcome through two LiveData fields.
 * fetch appends a page parameter to the path and hands the request to ApiRetriever.client. The
 * response callback then reports back through postLoading, postSuccessResult or postError, which
 * set the loading flag and post loadingState and apiResult. Observers subscribe through observe
 * with a lifecycle owner.
 */
package be.cyvarix.ucm.base

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback

open class ObjectsLoader<T : Any> {

    /**
     * Values posted to loadingState.
     */
    companion object {
        const val STATE_LOADING = 0
        const val STATE_COMPLETED = 1
        const val STATE_ERROR = 2
    }

    val loadingState: MutableLiveData<Int> = MutableLiveData()
    val apiResult: MutableLiveData<ApiResult<T>> = MutableLiveData()
    var loading = false
    var page = 1
    var supportsPagination = true
    var path: String? = null
    var callback: ResponseCallback? = null
    var clazz: Class<T>? = null

    val context: Context get() = UCM.context()

    fun postError(error: String?) {
        loading = false

        loadingState.postValue(STATE_ERROR)
        apiResult.postValue(ApiResult(false, error ?: "", null))
    }

    /**
     * A null single result clears loading but posts neither a state nor a result.
     */
    fun postSuccessResult(singleResult: T?) {
        loading = false

        singleResult?.let {
            postSuccessResult(listOf(it))
        }
    }

    /**
     * postValue lets this run off the main thread. Observers get the value later on the main
     * thread, and hasData stays false until then.
     */
    fun postSuccessResult(result: List<T>?) {
        loading = false

        loadingState.postValue(STATE_COMPLETED)
        synchronized(apiResult) {
            apiResult.postValue(ApiResult(true, "", result))
        }
    }

    fun postLoading() {
        loading = true

        loadingState.postValue(STATE_LOADING)
    }

    fun isNetworkAvailable() = context.isNetworkAvailable()

    open fun resetPagination() {
        page = 1
    }

    fun hasData() = apiResult.value != null

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<ApiResult<T>>) {
        apiResult.observe(lifecycleOwner, observer)
    }

    /**
     * With page 2, "items" becomes "items?page=2" and "items?q=a" becomes "items?q=a&page=2".
     */
    open fun transformPath(basePath: String): String {
        return if (supportsPagination)
            "$basePath${if (basePath.contains("?")) "&" else "?"}page=$page"
        else basePath
    }

    /**
     * Does nothing until a path has been stored by the other fetch.
     */
    fun fetch(callback: ResponseCallback) {
        path?.let {
            fetch(it, callback)
        }
    }

    /**
     * Sets loading but posts no STATE_LOADING; that is postLoading's job. The request uses the
     * given callback, or else the stored one, and throws if both are null. If ApiRetriever.client
     * is null, no request is made.
     */
    fun fetch(path: String, callback: ResponseCallback?) {
        this.path = path
        this.loading = true

        ApiRetriever.client?.get(
            path = transformPath(path),
            callback = callback ?: this.callback!!
        )
    }
}
