/*
 * Binds timeline entries (notes, events, articles, promotional content) into one list row,
 * switching date, media, share and edit controls by entry type. The click listeners are set once
 * in init and look up the entry at click time through the parent RecyclerView's adapter at
 * adapterPosition, so a recycled holder acts on whatever entry it currently shows. Share only acts
 * on notes, and edit sends notes and events to the TimelineFragment shown in MainActivity.
 * bindWithItem first hides both buttons and disables share, then shows them again per type, so
 * state left from a previously bound entry does not carry over.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline.adapter

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showOrHideIfEmpty
import be.cyvarix.ucm.features.baby_and_me.timeline.TimelineFragment
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.ShareHelper
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Event
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.PromotionalContent
import be.cyvarix.ucm.views.MediaLayout

class TimeLineViewholder(layoutId: Int, parent: ViewGroup): BaseRecyclerViewHolder<TimeLineEntry>(layoutId, parent) {
    val imageView: ImageView by lazy {itemView.findViewById<ImageView>(R.id.babyImageView)}

    init {
        // Set once rather than in bindWithItem. The entry is fetched from the adapter when
        // clicked, not captured at bind time.
        itemView.findViewById<ImageButton>(R.id.shareDefaultButton).setOnClickListener {
            val recyclerView: RecyclerView = itemView.parent as RecyclerView
            val itemAdapter: BaseRecyclerAdapter<TimeLineEntry, *> = recyclerView.adapter as BaseRecyclerAdapter<TimeLineEntry, *>
            val data = itemAdapter.getItem(adapterPosition)
            // Entries of any other type are ignored here. bindWithItem only shows and enables this
            // button for notes.
            if (data is Note) {
                ShareHelper.shareNoteDefault(itemView.context, data)
            }
        }
        itemView.findViewById<Button>(R.id.editButton).setOnClickListener {
            (itemView.context as MainActivity)?.let {
                // The edit action only runs while the current fragment is a TimelineFragment. In
                // any other fragment the click does nothing.
                if (it.mNavController.currentFrag is TimelineFragment) {
                    val fragment: TimelineFragment = it.mNavController.currentFrag as TimelineFragment
                    val recyclerView: RecyclerView = itemView.parent as RecyclerView
                    val itemAdapter: BaseRecyclerAdapter<TimeLineEntry, *> =
                            recyclerView.adapter as BaseRecyclerAdapter<TimeLineEntry, *>
                    val data = itemAdapter.getItem(adapterPosition)

                    // Articles and promotional content match no branch and get no action. Their
                    // edit button stays hidden after binding.
                    when(data){
                        is Note-> fragment.showAddNote(data)
                        is Event-> fragment.showAddEvent(data)
                    }
                }
            }

        }
    }

    override fun bindWithItem(entry: TimeLineEntry) {
        itemView.findViewById<TextView>(R.id.titleTextview).text = entry.title
        if (entry.shouldDisplayDateInTimeline()) {
            itemView.findViewById<TextView>(R.id.dateTextview).show()
            itemView.findViewById<TextView>(R.id.dateTextview).text = entry.displayedDate
        } else {
            itemView.findViewById<TextView>(R.id.dateTextview).hide()
        }

        itemView.findViewById<ImageView>(R.id.babyImageView).setImageResource(entry.listitemImageResource)
        // Reset before the per-type branches below. Without it, a holder that last showed a Note
        // would keep visible share and edit buttons for an Article.
        itemView.findViewById<ImageButton>(R.id.shareDefaultButton).hide()
        itemView.findViewById<Button>(R.id.editButton).hide()
        itemView.findViewById<ImageButton>(R.id.shareDefaultButton).isEnabled = false
        val isNote = entry is Note
        // Only notes get a clickable media area. Every other type has clicks disabled.
        if (isNote) {
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).enableClick()
        } else {
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).disableClick()
        }
        if (entry is PromotionalContent) {
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).hide()
        }
        if (isNote) {
            itemView.findViewById<ImageButton>(R.id.shareDefaultButton).show()
            itemView.findViewById<Button>(R.id.editButton).show()
            itemView.findViewById<ImageButton>(R.id.shareDefaultButton).isEnabled = true
            val note = entry as Note
            // A note with files shows its first file. For example, a note with three files shows
            // files[0]. A note without files passes the note itself as the media.
            if (note.files.isNotEmpty()) {
                itemView.findViewById<MediaLayout>(R.id.mediaLayout).media = note.files[0]
            } else {
                itemView.findViewById<MediaLayout>(R.id.mediaLayout).media = entry
            }
        } else if (entry is Event) {
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).hide()
            itemView.findViewById<Button>(R.id.editButton).show()
        } else if (entry is Article) {
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).media = entry
        }
        // The teaser text is assigned before showOrHideIfEmpty runs on it, so that call sees the
        // final text.
        itemView.findViewById<TextView>(R.id.teaserTextview).text = entry.teaser
        itemView.findViewById<TextView>(R.id.teaserTextview).showOrHideIfEmpty()
        itemView.findViewById<TextView>(R.id.dateTextview).showOrHideIfEmpty()

    }
}
