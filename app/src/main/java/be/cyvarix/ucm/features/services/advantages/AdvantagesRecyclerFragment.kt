/*
 * Shows the advantages as a vertical list built on BaseRecyclerFragment, with each row inflated by
 * a private adapter and filled by AdvantageViewHolder. When the view is created, it sets the
 * spacing on the RecyclerView and asks the shared view model for the first download of
 * "advantages". It then mirrors the parsed objects into DataManager.advantages. Tapping a row
 * opens EntryDetailsFragment for that advantage through MainActivity.
 */
package be.cyvarix.ucm.features.services.advantages

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerFragment
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.views.MediaLayout

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

class AdvantagesRecyclerFragment : BaseRecyclerFragment<Advantage>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // With 16 dp of padding above and below and clipToPadding off, rows scroll through the
            // padded area instead of being cut at it.
            16.dp.let {
                setPadding(0,it  , 0, it)
            }
            clipToPadding = false
        }

        // Swaps the decoration at index 0 for a transparent 16 dp gap between rows. RecyclerView
        // throws if no decoration is attached, so this relies on one already being present at this
        // point.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).removeItemDecorationAt(0)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                HorizontalDividerItemDecoration.Builder(context)
                        .color(Color.TRANSPARENT)
                        .size(16.dp)
                        .build()
        )


        // Each callback clears DataManager.advantages before adding, so the shared list holds only
        // the latest parsed set and does not collect duplicates across calls.
        mViewModel.firstDownload("advantages", Advantage::class.java) { parsedObjects ->
            DataManager.advantages.clear()
            DataManager.advantages.addAll(parsedObjects)
        }
    }


    /**
     * The cast requires this fragment to be hosted by MainActivity; any other host throws
     * ClassCastException.
     */
    override fun onItemClick(item: Advantage) {
        super.onItemClick(item)

        (activity as MainActivity).showFragment(EntryDetailsFragment.newInstance(item))
    }

    override fun createAdapter(): BaseRecyclerAdapter<Advantage, AdvantageViewHolder> {
        return AdvantageRecyclerAdapter(requireContext())
    }

    private class AdvantageRecyclerAdapter(context: Context) :
            BaseRecyclerAdapter<Advantage, AdvantageViewHolder>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvantageViewHolder {
            // attachToRoot is false because RecyclerView adds the row itself, while passing the
            // parent still lets the row's layout params resolve.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_advantage, parent, false)
            return AdvantageViewHolder(view)
        }
    }

    class AdvantageViewHolder(itemView: View) : BaseRecyclerViewHolder<Advantage>(itemView) {

        override fun bindWithItem(item: Advantage) {

            itemView.findViewById<AppCompatTextView>(R.id.titleTextview).text = item.title
            itemView.findViewById<TextView>(R.id.accrocheTextview).text = item.teaser
            itemView.findViewById<TextView>(R.id.dateTextview).text = item.displayDate()

            // The whole Advantage is handed to MediaLayout as its media.
            itemView.findViewById<MediaLayout>(R.id.mediaLayout).media = item

        }
    }
}
