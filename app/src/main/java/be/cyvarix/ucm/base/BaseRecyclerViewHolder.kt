/*
 * Base RecyclerView holder that binds one item of type T; subclasses supply bindWithItem, and the
 * secondary constructor inflates the row from a layout id.
 */
package be.cyvarix.ucm.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewHolder<T : Any>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    constructor(layoutId: Int, container: ViewGroup) : this(
        LayoutInflater.from(container.context).inflate(
            layoutId, container, false
        )
    )

    abstract fun bindWithItem(item: T)
}
