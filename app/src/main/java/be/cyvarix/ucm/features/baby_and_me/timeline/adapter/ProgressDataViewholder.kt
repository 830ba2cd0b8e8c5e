/*
 * Binds a ProgressData timeline entry into its row. It fills the title, icon and date, a sentence
 * naming the babies, the weight and size, an edit link and an optional photo. The growing details
 * are shown or hidden per item. Every view is set again on each bind, so a recycled row never
 * keeps the previous entry's state.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline.adapter

import android.view.ViewGroup
import android.widget.ImageView

import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.extensions.loadUrl
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.ProgressData

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.listitem_timeline_progressdata.view.*

class ProgressDataViewholder(
    parent: ViewGroup,
    val progressDataEditClicked: (ProgressData) -> Unit
) : BaseRecyclerViewHolder<TimeLineEntry>(R.layout.listitem_timeline_progressdata, parent) {

    // Resolves the same babyImageView that bindWithItem first gives an icon resource and then
    // passes to loadUrl for the photo.
    val imageView by lazy { itemView.findViewById<ImageView>(R.id.babyImageView) }

    override fun bindWithItem(entry: TimeLineEntry) = with(itemView) {
        // Throws ClassCastException for any other entry type, so this holder must only be created
        // for the adapter's ProgressData view type.
        val item = entry as ProgressData
        titleTextview.text = entry.displayTitle(context)
        babyImageView.setImageResource(entry.listitemImageResource)
        dateTextview.text = entry.displayedDate

        // Joins the babies with the localized "and" word padded by spaces, so two babies become "A
        // and B" in the current language.
        val babyNameList = item.babies.joinToString(
            separator = " ${context.getString(R.string.timeline_progress_data_and)} "
        )
        // A growingLabel is appended after the names; without one, a format string is chosen by
        // count: zero or one baby uses the single form, two or more use the plural.
        if (item.growingLabel != null) {
            contentTextview.text = "$babyNameList ${item.growingLabel}"
        } else {
            contentTextview.text = String.format(
                context.getString(
                    if (item.babies.size <= 1) {
                        R.string.timeline_entry_progress_keep_growing_single
                    } else {
                        R.string.timeline_entry_progress_keep_growing_plural
                    }
                ),
                babyNameList
            )
        }
        weightTextview.text = item.babyWeight
        sizeTextview.text = item.babySize
        // Replaced on every bind so a recycled row reports the item it currently shows.
        linkImageview.setOnClickListener { progressDataEditClicked(item) }


        // Both branches are needed because rows are reused and a hidden view would otherwise stay
        // hidden.
        updateVisibility(item)

        val mediaUrl = item.mediaMedium
        // The boolean passed to the callback by loadUrl decides whether the image view stays
        // visible, so a row without a usable photo can collapse it.
        imageView.loadUrl(mediaUrl, RequestOptions().transform(CenterCrop(), RoundedCorners(8.dp))) { show ->
            if (show) {
                imageView.show()
            } else {

                imageView.hide()
            }
        }
    }

    // Only the growing details (text, size, weight, circle, edit link) toggle; the title, date and
    // image are left untouched.
    private fun updateVisibility(progressData: ProgressData) = with(itemView) {
        if (progressData.hideGrowingInfos) {
            contentTextview.hide()
            sizeTextview.hide()
            weightTextview.hide()
            blueCircle.hide()
            linkImageview.hide()
        } else {
            contentTextview.show()
            sizeTextview.show()
            weightTextview.show()
            blueCircle.show()
            linkImageview.show()
        }
    }
}
