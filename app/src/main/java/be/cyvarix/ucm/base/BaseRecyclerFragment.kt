/*
 * Abstract list fragment that shows objects of type T in a RecyclerView, fed by a ViewModel that
 * wraps an ObjectsLoader. A download fetches a path, parses the JSON array into a List<T>, hands
 * it to an optional callback and posts it to the loader's apiResult. dataObserver replaces the
 * adapter contents on the first page and appends on later pages, then advances the page.
 * Pull-to-refresh resets pagination and downloads again, and the scroll listener repeats the last
 * request. refresh and onLoadMore do nothing until the class-taking download has stored a class
 * and the loader has a path.
 */
package be.cyvarix.ucm.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.onItemClicked
import be.cyvarix.ucm.helpers.LoadMoreScrollListener
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.AppUtils
import io.realm.Realm
import kotlinx.android.synthetic.main.fragment_recyclerview.view.*
import timber.log.Timber

abstract class BaseRecyclerFragment<T : Any> : BaseToolbarFragment() {

    /**
     * Held by the fragment's ViewModel store, so the loader and its page survive view recreation;
     * mRealm is closed when the ViewModel is cleared.
     */
    class RecyclerViewModel<T : Any> : ViewModel() {
        var mRealm: Realm? = null
        val objectsLoader = ObjectsLoader<T>()

        var onResults: ((List<T>) -> Unit)? = null

        /**
         * Skips parsing and result posting and does not store a class or callback, so refresh and
         * onLoadMore cannot repeat this request.
         */
        fun download(path: String, responseCallback: ResponseCallback) {
            objectsLoader.fetch(path, responseCallback)
        }

        /**
         * Fetches only when the loader has no data yet, so a recreated fragment keeps the existing
         * results instead of refetching.
         */
        fun firstDownload(path: String, clazz: Class<T>, parsedResults: ((List<T>) -> Unit)? = null) {
            if (!objectsLoader.hasData())
                download(path, clazz, parsedResults)
        }

        /**
         * Stores the class and callback so that refresh and onLoadMore can repeat the same request
         * later.
         */
        fun download(path: String, clazz: Class<T>, parsedResults: ((List<T>) -> Unit)? = null) {
            objectsLoader.clazz = clazz
            onResults = parsedResults
            objectsLoader.fetch(path, ResponseCallback(successCallback = {
                val newResults = JsonParser.listFromJsonArray<T>(it, path, clazz)
                newResults?.let { res ->
                    try {
                        // An exception thrown by the caller's callback is only logged, so the
                        // parsed results are still posted.
                        parsedResults?.invoke(res)
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                    // When the parser returns null, neither success nor error is posted, so the
                    // observer does not run.
                    objectsLoader.postSuccessResult(res)
                }
            }, errorCallback = {
                objectsLoader.postError(it?.message)
            }))
        }

        /**
         * Pagination is reset before downloading, so the observer sees page 1 or below and
         * replaces the list instead of appending to it.
         */
        fun refresh() {
            if (objectsLoader.clazz == null)
                return
            if (objectsLoader.path == null)
                return
            objectsLoader.resetPagination()

            download(objectsLoader.path!!, objectsLoader.clazz!!, onResults)
        }

        fun incrementPagination() {
            if (objectsLoader.supportsPagination)
                objectsLoader.page++
        }

        override fun onCleared() {
            super.onCleared()
            mRealm?.close()
        }

    }

    protected val mViewModel by viewModels<RecyclerViewModel<T>>()

    /**
     * Adapter, lazy init
     * Adapter's data loaded from mViewModel
     */
    val adapter: BaseRecyclerAdapter<T, *> by lazy {
        requireView().recyclerView.adapter as BaseRecyclerAdapter<T, *>
    }

    /**
     * Override to inflate layout that contains a RecyclerView with id 'recyclerView'
     */
    override fun layoutId(): Int = R.layout.fragment_recyclerview

    /**
     * Observer of the download results.
     */
    val dataObserver = Observer<ApiResult<T>> { data ->
        requireView().refreshLayout?.apply {
            // The spinner stops for failures as well as successes.
            isRefreshing = false
        }

        // A failure leaves the list and the page untouched. When offline, it shows the dialog; the
        // retry goes through refresh, which starts again from the first page.
        if (data?.success == false) {
            if (!requireContext().isNetworkAvailable()) {
                AppUtils.showNoInternetDialog(requireContext()) {
                    mViewModel.refresh()
                }
            }
            return@Observer
        }

        (requireView().recyclerView?.adapter as BaseRecyclerAdapter<T, *>).apply {
            // For example, a result that arrives while page is 2 is appended below the current
            // items.
            if (mViewModel.objectsLoader.page <= 1) {
                refreshWithObjects(data?.data ?: listOf())
            } else {
                addItems(data?.data ?: listOf())
            }
        }
        // This runs after every result that reaches the adapter, and advances the page only when
        // supportsPagination is set.
        mViewModel.incrementPagination()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself is the lifecycle owner, so this observation is registered once per
        // fragment instance and not per view.
        mViewModel.objectsLoader.apiResult.observe(this, dataObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When mView is already set, the rest of this method is skipped, so the adapter, listeners
        // and decorations are attached only once.
        if (mView != null)
            return
        mView = view

        hideToolbar()

        // setup the adapter
        requireView().recyclerView.layoutManager = LinearLayoutManager(view.context)
        requireView().recyclerView.adapter = createAdapter()

        requireView().recyclerView.onItemClicked { item: T ->
            onItemClick(item)
        }

        requireView().recyclerView.addItemDecoration(DividerItemDecoration(
                view.context, DividerItemDecoration.VERTICAL))

        enablePagination()

        requireView().refreshLayout.setColorSchemeColors(*intArrayOf(
                requireContext().colorById(R.color.colorAccent),
                requireContext().colorById(R.color.colorPrimary)))

        requireView().refreshLayout.setOnRefreshListener {
            mViewModel.refresh()
        }
    }

    /**
     * Repeats the last path and class with the stored callback; what is fetched depends on the
     * page that dataObserver advanced.
     */
    open fun onLoadMore() {
        mViewModel.objectsLoader.path?.let { path ->
            mViewModel.objectsLoader.clazz?.let { clazz ->
                mViewModel.download(path, clazz, mViewModel.onResults)
            }
        }
    }

    fun enablePagination() {
        // The flag must be set so that incrementPagination advances the page after each result.
        mViewModel.objectsLoader.supportsPagination = true
        requireView().recyclerView.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onLoadMore() {
                this@BaseRecyclerFragment.onLoadMore()
            }
        })
    }

    /**
     * Override to create the Adapter.
     */
    abstract fun createAdapter(): BaseRecyclerAdapter<T, *>

    /**
     * Does nothing by default; subclasses override it to react to taps on a row.
     */
    open fun onItemClick(item: T) {
    }

}
