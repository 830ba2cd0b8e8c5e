/*
 * Holder for the loader row at the end of the timeline. It has no data, so binding does nothing.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline.adapter

import android.view.ViewGroup
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.interfaces.TimeLineEntry

class TimelineLoaderViewHolder(container: ViewGroup): BaseRecyclerViewHolder<TimeLineEntry>(R.layout.listitem_timeline_loader, container) {
    override fun bindWithItem(item: TimeLineEntry) {
    }
}
