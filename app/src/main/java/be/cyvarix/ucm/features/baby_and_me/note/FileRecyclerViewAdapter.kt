/*
 * Displays a list of media items, optionally followed by one extra row for adding a file.
 * Positions below items.size bind their matching item; when shouldShowAddFile is true, the
 * position equal to items.size becomes the add row and is bound with a null item. Row clicks go to
 * the optional listener, read at bind time. addFile appends and addFiles replaces the list, and
 * both refresh every row.
 */
package be.cyvarix.ucm.features.baby_and_me.note

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.loadUrl
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.interfaces.Media
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.listitem_file.view.*

class FileRecyclerViewAdapter(
    var items: ArrayList<Media>,
    var shouldShowAddFile: Boolean
) : RecyclerView.Adapter<FileRecyclerViewAdapter.ViewHolder>() {

    lateinit var context: Context
    var listener: FileRecyclerAdapterListener? = null

    // Appending keeps the add row last, since its position always follows the final item.
    fun addFile(media: Media) {
        items.add(media)
        notifyDataSetChanged()
    }

    // Clearing first means the passed list replaces the current items rather than extending them.
    fun addFiles(list: List<Media>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_file, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The guard yields null for the add row, whose position equals items.size and has no
        // backing item.
        holder.bind(if (position < items.size) items[position] else null, getItemViewType(position), listener)
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 items and the flag set, getItemCount is 4 and only position 3 maps to
        // TYPE_ADD.
        return if (shouldShowAddFile && (position == items.size)) TYPE_ADD else TYPE_FILE
    }

    override fun getItemCount(): Int =
        if (shouldShowAddFile) items.size + 1
        else items.size

    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val options: RequestOptions = RequestOptions().circleCrop()

        fun bind(
            item: Media?,
            type: Int,
            listener: FileRecyclerAdapterListener?
        ) {
            if (type == TYPE_ADD) {
                itemView.run {
                    imageView.setBackgroundResource(R.drawable.background_corned_accent)
                    imageView.setImageResource(R.drawable.ic_add_white_24dp)
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
            } else if (item != null) {
                if (item.isVideo) {
                    itemView.iconPlay.show()
                } else {
                    itemView.iconPlay.hide()
                }
                // Items whose mediaType is "file" show their name and a fixed icon instead of
                // loading media as an image.
                if (item.mediaType.equals("file")) {
                    itemView.titleTextView.text = item.mediaName
                    itemView.titleTextView.visibility = View.VISIBLE
                    itemView.imageView.setImageResource(R.drawable.ic_pdf)
                } else {
                    itemView.titleTextView.visibility = View.GONE
                    itemView.imageView.loadUrl(item.media, options)
                }
            }
            // The listener is taken when bind runs, so one assigned later reaches only rows bound
            // afterwards.
            itemView.setOnClickListener {
                // addFilePressed
                if (type == TYPE_ADD) {
                    listener?.addFilePressed()
                } else {
                    // filePressed
                    listener?.filePressed(itemView.imageView, item!!)
                }
            }
        }
    }

    companion object {
        private const val TYPE_FILE = 0
        private const val TYPE_ADD = 1
    }
}
