/*
 * Shows a fixed list of four form titles and opens the matching form screen when one is tapped.
 * createAdapter builds the list from four string resources, FormsAdapter inflates a row for each
 * title and FormViewHolder writes the title into that row. onItemClick compares the tapped title
 * with the same resources to choose a fragment, which the host MainActivity shows.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerFragment
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.features.main.MainActivity

class FormsRecyclerFragment : BaseRecyclerFragment<String>() {

    private class FormsAdapter(ctx: Context, items: MutableList<String>) : BaseRecyclerAdapter<String, FormViewHolder>(ctx, items) {
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): FormViewHolder
        {
            return FormViewHolder(parent.inflate(R.layout.listitem_form))
        }

    }

    private class FormViewHolder(view: View) : BaseRecyclerViewHolder<String>(view)
    {
        override fun bindWithItem(item: String)
        {
            itemView.findViewById<TextView>(R.id.textview).text = item
        }
    }

    override fun createAdapter(): BaseRecyclerAdapter<String, *>
    {
        // The order of these titles is the order on screen. Each title must also have a branch in
        // onItemClick, or tapping it does nothing.
        return FormsAdapter(requireContext(), arrayOf(
            getString(R.string.services_forms_form1_title), getString(R.string.services_forms_form2_title), getString(R.string.services_forms_form3_title), getString(R.string.services_forms_form4_title)
        ).toMutableList())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The list never changes, so pull-to-refresh is switched off once the base class has set
        // up the view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false
    }

    override fun onItemClick(form: String)
    {
        super.onItemClick(form)

        // The tapped form is matched by its localized title, which is looked up again on each
        // click. Every branch requires the host activity to be MainActivity.
        when (form) {
            getString(R.string.services_forms_form1_title) -> {
                (activity as MainActivity).showFragment(FormAllocationDetailsFragment.newInstance())
            }
            getString(R.string.services_forms_form2_title) -> {
                (activity as MainActivity).showFragment(ContactMutualityFragment())
            }
            getString(R.string.services_forms_form3_title) -> {
                (activity as MainActivity).showFragment(BabyMCFormFragment())
            }
            getString(R.string.services_forms_form4_title) -> {
                (activity as MainActivity).showFragment(CamilleAffiliationFormFragment())
            }
        }
    }
}
