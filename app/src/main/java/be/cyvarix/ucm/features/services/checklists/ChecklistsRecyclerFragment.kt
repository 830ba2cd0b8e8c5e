/*
 * Shows checklists in a recycler list, saves downloaded checklists into the default Realm, and
 * opens a checklist's detail screen when one is tapped. When the download callback delivers
 * checklists, each element takes the checked flag already stored for it, and then the whole set is
 * written in one transaction. The adapter inflates listitem_checklist rows, and the view holder
 * fills in the title and teaser text.
 */
package be.cyvarix.ucm.features.services.checklists

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerFragment
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.ChecklistElement

import io.realm.Realm

class ChecklistsRecyclerFragment : BaseRecyclerFragment<Checklist>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewModel.firstDownload("checklists", Checklist::class.java, { checklists ->
            run {
                // The use block closes this Realm instance once the transaction finishes, even if
                // it throws.
                Realm.getDefaultInstance().use { r ->
                    r.executeTransaction {
                        // Keep the locally stored checked state of each element before saving the downloaded lists
                        checklists.forEach { checklist ->
                            checklist.elements.forEach { checklistElement ->
                                val dbItem = it.where(ChecklistElement::class.java).equalTo("id", checklistElement.id).findFirst()
                                dbItem?.let {
                                    // The value is read from an unmanaged copy, so it stays a
                                    // plain value detached from the live Realm object.
                                    val detachedDbItem = r.copyFromRealm(it)
                                    detachedDbItem?.let {
                                        checklistElement.checked = it.checked
                                    }
                                }
                            }
                        }
                        // insertOrUpdate overwrites stored rows that have the same primary key,
                        // which is why the checked flags must be copied over first.
                        it.insertOrUpdate(checklists)
                    }
                }
            }
        })
    }

    override fun createAdapter(): BaseRecyclerAdapter<Checklist, *> {
        return ChecklistsRecyclerFragment.ChecklistsAdapter(requireContext())
    }

    override fun onItemClick(item: Checklist) {
        super.onItemClick(item)
        val fragment = ChecklistDetailsFragment.newInstance(item)
        (activity as MainActivity).showFragment(fragment)
    }

    private class ChecklistsAdapter(context: Context) : BaseRecyclerAdapter<Checklist, ChecklistViewHolder>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChecklistViewHolder {
            return ChecklistViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_checklist, parent, false))
        }

    }

    private class ChecklistViewHolder(view: View) : BaseRecyclerViewHolder<Checklist>(view) {
        override fun bindWithItem(checklist: Checklist) {
            itemView?.run {
                findViewById<TextView>(R.id.titleTextview).text = checklist.title
                // A null teaser sets empty text, so a recycled row does not keep the previous
                // checklist's teaser.
                findViewById<TextView>(R.id.accrocheTextview).text = checklist.teaser ?: ""
            }
        }
    }

}
