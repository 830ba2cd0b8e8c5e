/*
 * Holds a mutable list of items behind a RecyclerView adapter and reports each list change with a
 * matching notify call. The first constructor fills the list from loadItems, which subclasses
 * override, and reload calls it again. appendResult adds paged results, with page 1 replacing the
 * list.
 */
package be.cyvarix.fuelit.base

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.base.PaginatedResult

abstract class BaseRecyclerAdapter<T : Any, VH : BaseRecyclerViewHolder<T>> : RecyclerView.Adapter<VH> {

  protected lateinit var mApplicationContext: Context
  /**
   * Count of leading adapter rows with no list item. getItemCount adds it, and positions are
   * offset by it, so with 1 extra row list index 0 sits at adapter position 1.
   */
  protected var extraItems = 0

  protected var mItems: MutableList<T>? = null
  private var mSelectedItemBlock: ((selectedId: String, category: Int) -> Unit)? = null

  override fun onBindViewHolder(holder: VH, position: Int) {
    holder.bindWithItem(getItem(position))
  }

  constructor(context: Context) {
    mApplicationContext = context.applicationContext
    mItems = ArrayList()
    // loadItems runs during base construction, so an override must not rely on subclass
    // properties, which are not yet initialised.
    mItems!!.addAll(loadItems())
  }

  constructor(context: Context, items: List<T>) {
    mApplicationContext = context.applicationContext
    mItems = ArrayList()
    mItems!!.addAll(items)
  }

  open fun loadItems(): List<T> {
    return ArrayList()
  }

  override fun getItemCount(): Int {
    return mItems!!.size + extraItems
  }

  open fun getItem(position: Int): T {
    // Subtracts extraItems to map an adapter position to a list index, e.g. position 3 with one
    // extra row reads mItems[2].
    return mItems!![position - extraItems]
  }

  fun refreshWithObjects(objects: List<T>) {
    mItems!!.clear()
    mItems!!.addAll(objects)
    notifyDataSetChanged()
  }

  val items: List<T>
    get() = mItems ?: ArrayList()

  /**
   * The default index is the list end, so objects are appended. The notified range is shifted by
   * extraItems.
   */
  fun addItems(objects: List<T>, index: Int = mItems?.size ?: 0) {
    mItems!!.addAll(index, objects)
    notifyItemRangeInserted(index + extraItems, objects.size)
  }

  fun addItem(obj: T) {
    mItems!!.add(obj)
    // itemCount already counts extraItems and the new item, so itemCount - 1 is its adapter
    // position.
    notifyItemInserted(itemCount - 1)
  }

  fun addItem(obj: T, position: Int) {
    mItems!!.add(position, obj)
    notifyItemInserted(position + extraItems)
  }

  fun appendResult(paginatedResult: PaginatedResult<T>) {
    if (paginatedResult.page == 1) {
      refreshWithObjects(paginatedResult.data)
    } else {
      addItems(paginatedResult.data)
    }
  }

  /**
   * Matched with equals, and an object not in the list is ignored.
   */
  fun removeItem(obj: T?) {
    if(obj == null) return
    val index = items.indexOf(obj)
    if (index != -1) {
      removeItem(index)
    }
  }

  /**
   * position is a list index, not an adapter position, so the notification adds extraItems.
   */
  fun removeItem(position: Int) {
    mItems!!.removeAt(position)
    notifyItemRemoved(position + extraItems)
  }

  fun clear() {
    mItems?.clear()
    notifyDataSetChanged()
  }

  fun reload() {
    refreshWithObjects(loadItems())
  }
}
