/*
 * Calls onLoadMore when a list laid out by a LinearLayoutManager scrolls to its last items. It
 * then waits until the item count changes before it allows another call.
 */
package be.cyvarix.ucm.helpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener()
{
    private var previousTotal = 0
    var loading = true
    private var visibleThreshold = 0
    internal var firstVisibleItem = 0
    internal var visibleItemCount = 0
    internal var totalItemCount = 0

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
    {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = recyclerView.layoutManager?.itemCount ?: 0
        firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

        // loading starts true, so nothing fires until the first change in item count is seen.
        if (loading) {
            if (totalItemCount != previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }
        // Fires once the items past the visible ones are no more than the first visible position.
        // For example, 20 items with 5 visible and the first at 15 gives 15 <= 15.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            onLoadMore()
            Timber.d("LoadMore!")
            loading = true
        }
    }

    companion object {
        var TAG = "LoadMoreScrollListener"
    }
}
