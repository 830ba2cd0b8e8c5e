/*
 * Watches scrolling on a linear list and asks the subclass for more entries at the bottom or the
 * top. Each direction has a loading flag that blocks repeat requests. Both flags clear only after
 * the item count changes, so a load that adds no items leaves its flag set.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

abstract class TimeLineLoadMoreListener : RecyclerView.OnScrollListener() {
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    private var visibleThreshold = 0
    private var previousTotal = 0
    /**
     * Public so callers can reset a flag themselves.
     */
    var loadingBottom = false
    var loadingTop = false

    abstract fun onLoadMoreBottom()
    abstract fun onLoadMoreTop()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = recyclerView.layoutManager?.itemCount ?: 0
        // Throws ClassCastException if the list uses any other layout manager.
        firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager)
            .findFirstVisibleItemPosition()


        if (loadingBottom || loadingTop) {
            if (totalItemCount != previousTotal) {
                previousTotal = totalItemCount
                loadingBottom = false
                loadingTop = false
            }
        }

        // With threshold 0, a list of 20 items showing 5 starting at position 15 gives 20 − 5 ≤
        // 15, so it loads at the bottom. The top check runs only when the bottom check does not
        // fire.
        if (!loadingBottom && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMoreBottom()
            Timber.d("LoadMoreBottom!")
            loadingBottom = true
        } else if (!loadingTop && firstVisibleItem <= visibleThreshold) {
            onLoadMoreTop()
            Timber.d("LoadMoreTop!")
            loadingTop = true
        }
    }
}
