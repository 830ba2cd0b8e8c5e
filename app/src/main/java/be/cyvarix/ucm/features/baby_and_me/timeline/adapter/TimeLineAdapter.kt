/*
 * Maps timeline entries to one of two row holders and wires two callbacks. A click anywhere on a
 * row reports the entry, and the edit link on progress rows reports it to the edit callback.
 * Entries marked as future are drawn at half opacity.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline.adapter

import android.content.Context
import android.view.ViewGroup

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.ProgressData

class TimeLineAdapter(
    context: Context,
    val onItemClicked: (TimeLineEntry) -> Unit,
    val onProgressDataEditClicked: (ProgressData) -> Unit
) : BaseRecyclerAdapter<TimeLineEntry, BaseRecyclerViewHolder<TimeLineEntry>>(context) {

    /**
     * getItemViewType returns only VIEW_TYPE_ITEM or VIEW_TYPE_PROGRESS_DATA.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_PROGRESS_DATA = 1
        const val VIEW_TYPE_LOADER = 2
    }

    override fun getItemCount() = super.getItemCount()

    override fun getItem(position: Int) = super.getItem(position)

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BaseRecyclerViewHolder<TimeLineEntry> =

        when (viewType) {
            VIEW_TYPE_PROGRESS_DATA -> ProgressDataViewholder(parent, onProgressDataEditClicked)
            else -> TimeLineViewholder(R.layout.listitem_timeline_entry, parent)
        }.apply {
            // The position is read when the click happens, not at creation, so reused holders
            // report their current entry.
            itemView.setOnClickListener { onItemClicked(getItem(absoluteAdapterPosition)) }
        }

    override fun onBindViewHolder(
        holder: BaseRecyclerViewHolder<TimeLineEntry>, position: Int
    ) {
        super.onBindViewHolder(holder, position)
        // Alpha is set in both branches because a recycled holder would otherwise keep the faded
        // value from a future entry.
        if (getItem(holder.adapterPosition).distanceType == "future") {
            holder.itemView.alpha = 0.5f
        } else {
            holder.itemView.alpha = 1.0f
        }

    }

    override fun getItemViewType(position: Int): Int {

        // Any entry that is not ProgressData falls back to the generic row layout.
        return when (getItem(position)) {
            is ProgressData -> VIEW_TYPE_PROGRESS_DATA
            else -> VIEW_TYPE_ITEM
        }
    }
}
