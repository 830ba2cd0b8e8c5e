/*
 * Shows one checklist from ChecklistViewModel, lists its elements in a RecyclerView, and lets the
 * user add, check and delete elements. onViewCreated reads the checklist id from the arguments and
 * starts the load. Three LiveData observers registered in onCreate then fill the header, append a
 * draft row, and reset that row once it is saved. The add button either starts a draft or saves
 * the text typed into the last row. Check and delete calls go straight to ApiRetriever, and the
 * local data changes only in their success callbacks.
 */
package be.cyvarix.ucm.features.services.checklists

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showKeyBoard
import be.cyvarix.ucm.helpers.TrackingHelper
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.ChecklistElement
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import io.realm.Realm
import kotlinx.android.synthetic.main.fragment_checklist_details.*
import kotlinx.android.synthetic.main.listitem_checklist_element.view.*

class ChecklistDetailsFragment : BaseToolbarFragment() {

    private val mViewModel: ChecklistViewModel by viewModels()
    // Set from the "id" argument in onViewCreated before the load starts; the adapter sends it
    // with every update and delete request.
    private var mChecklistId = -1L

    override fun layoutId(): Int {
        return R.layout.fragment_checklist_details
    }

    companion object {
        @JvmStatic
        fun newInstance(checklist: Checklist) : ChecklistDetailsFragment {
            // Only the id goes into the bundle; the view model reloads the full checklist from it.
            return ChecklistDetailsFragment().apply {
                val args = Bundle()
                args.putLong("id", checklist.id)
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment, not its view, owns these observations, so they are registered once per
        // fragment instance.
        mViewModel.checklistData.observe(this, checklistObserver)
        mViewModel.addedElement.observe(this, addedElementObserver)
        mViewModel.persistedElement.observe(this, persistedElementObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI(view)
        // Bundle.getLong returns 0 for a missing key, so only a null arguments bundle skips the
        // load.
        arguments?.getLong("id")?.let {
            mChecklistId = it
            mViewModel.loadChecklist(it)
        }
    }

    // Before the base cleanup, every child of the root view's parent container is removed, which
    // detaches this fragment's view.
    override fun onDestroyView() {
        (view?.parent as? ViewGroup)?.removeAllViews()
        super.onDestroyView()
    }

    private fun setupUI(view: View) {
        // The root starts transparent, and checklistObserver fades it in over 300 ms once data
        // arrives.
        view.alpha = 0f

        addButton.setOnClickListener(onClickAddChecklist)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = CheckListElementsAdapter(view.context)
        // The dividers are inset by 38 dp on the left and 0 on the right.
        recyclerView.addItemDecoration(
                HorizontalDividerItemDecoration.Builder(view.context)
                        .margin(38.dp, 0)
                        .build()
        )
    }

    // OnClickListener
    private val onClickAddChecklist = View.OnClickListener { _ ->
        if (!mViewModel.isAddingElement) {
            // First tap: the view model creates a draft, and addedElementObserver appends it and
            // switches the icon to "done".
            mViewModel.addNewElement()
        } else {
            // Second tap: the draft is taken to be the last row, because addItem appended it. With
            // 3 items, position 2 is read; an empty list gives -1, which matches no holder.
            val elementPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
            // A row scrolled out of the list has no view holder, and so no text to save.
            val elementViewHolder = recyclerView.findViewHolderForAdapterPosition(elementPosition) as? ChecklistElementViewHolder
            val content = elementViewHolder?.itemView?.nameEditText?.text?.toString().orEmpty()
            // Blank text saves nothing, and the draft stays open.
            if (!content.isEmpty()) {
                mViewModel.persistElement(content)
            }
        }
    }

    // ViewModel observers
    private val checklistObserver : Observer<Checklist> = Observer {
        it?.let {
            // The event is logged on every emission of checklistData, not only the first.
            TrackingHelper.logEvent(TrackingHelper.Event.ChecklistDetails(it))
            view?.animate()?.alpha(1f)?.setDuration(300)?.start()
            setTitle(it.title.orEmpty())
            titleTextview.text = it.title
            dateTextview.text = it.displayDate()
            accrocheTextview.text = it.teaser

            (recyclerView.adapter as CheckListElementsAdapter).refreshWithObjects(it.elements)
        }
    }

    private val addedElementObserver : Observer<ChecklistElement?> = Observer {
        it?.let {
            (recyclerView.adapter as CheckListElementsAdapter).addItem(it)
            addButton.setImageResource(R.drawable.ic_done_white_24dp)
        }
    }

    private val persistedElementObserver : Observer<ChecklistElement?> = Observer {
        it?.let {
            // The saved draft is the last row; clearing it and then notifying a change makes
            // bindWithItem run for it again.
            val elementViewHolder = recyclerView.findViewHolderForAdapterPosition((recyclerView.adapter?.itemCount ?: 0) - 1) as? ChecklistElementViewHolder
            elementViewHolder?.clear()

            recyclerView.adapter?.notifyItemChanged((recyclerView.adapter?.itemCount ?: 0) - 1)

            activity?.hideKeyboard()

            addButton.setImageResource(R.drawable.ic_add_white_24dp)
            // The null then reaches this observer and is skipped by the it?.let guard, and any
            // later observer receives null instead of the saved element.
            mViewModel.persistedElement.postValue(null)
        }
    }


    // Adapter
    inner class CheckListElementsAdapter(context: Context) : BaseRecyclerAdapter<ChecklistElement, ChecklistElementViewHolder>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChecklistElementViewHolder {
            val holder = ChecklistElementViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_checklist_element, parent, false))
            // The item is looked up at holder.adapterPosition when the listener fires, so the
            // listener follows whichever row the holder shows.
            holder.itemView.checkbox.setOnCheckedChangeListener { _, checked ->
                val item = getItem(holder.adapterPosition)
                // Binding sets isChecked from item.checked and fires this listener with an equal
                // value; this check skips a request in that case. item.checked changes only after
                // success, so quick repeated toggles each send a request.
                if (item.checked != checked) {
                    ApiRetriever.updateCheckListElement(mChecklistId, item.id, checked, item.content.orEmpty(), ResponseCallback ({
                        // On success the Realm copy found by id is updated in a transaction, and
                        // then the adapter's item is updated, so the next bind shows the new
                        // state.
                        Realm.getDefaultInstance().use { realm ->
                            realm.where(ChecklistElement::class.java).equalTo("id", item.id).findFirst()?.let {
                                realm.executeTransaction { _ ->
                                    it.checked = checked
                                }
                            }
                        }
                        item.checked = checked
                        TrackingHelper.logEvent(TrackingHelper.Event.ChecklistElementSelected(item))
                    }, {
                    }))
                }
            }
            holder.itemView.deleteButton.setOnClickListener {
                val item = getItem(holder.adapterPosition)
                // The row is removed locally only after the server confirms the delete, through
                // removeChecklist.
                ApiRetriever.deleteCheckListElement(mChecklistId, item.id, object : ResponseCallback() {
                    override fun onSuccess(jsonString: String, responseCode: Int) {
                        super.onSuccess(jsonString, responseCode)
                        this@ChecklistDetailsFragment.removeChecklist(item)
                    }

                    override fun onFailure(errorString: String, errorCode: Int) {
                        super.onFailure(errorString, errorCode)
                    }
                })
            }
            holder.itemView.setOnClickListener {
                // A tap anywhere on the row toggles the checkbox, and that fires the change
                // listener above.
                holder.itemView.checkbox.performClick()
            }
            return holder
        }
    }

    fun removeChecklist(element:ChecklistElement) {
        mViewModel.deleteElement(element)
        // This runs from the network callback, so the view work is posted to the UI thread, where
        // the element's row is looked up as the list stands then.
        activity?.runOnUiThread {
            // indexOf relies on element equality. If the element is no longer listed it returns
            // -1, no holder is found, and the clear is skipped.
            val adapterPos = (recyclerView.adapter as CheckListElementsAdapter).items.indexOf(element)
            val elementViewHolder = recyclerView.findViewHolderForAdapterPosition(adapterPos) as? ChecklistElementViewHolder
            elementViewHolder?.clear()

            (recyclerView.adapter as CheckListElementsAdapter).removeItem(element)
        }
    }

    //ViewHolder
    inner class ChecklistElementViewHolder(itemView: View) : BaseRecyclerViewHolder<ChecklistElement>(itemView) {
        override fun bindWithItem(item: ChecklistElement) {
            itemView?.let {
                it.checkbox.isChecked = item.checked
                it.checkbox.text = item.content
                if (item.personal) {
                    it.deleteButton.show()
                } else {
                    it.deleteButton.hide()
                }
                // The draft row is the one equal to the view model's addedElement. Its checkbox is
                // swapped for the edit field, which takes focus, and the keyboard opens 200 ms
                // later.
                if (item == mViewModel.addedElement.value) {
                    it.checkbox.hide()
                    it.nameEditText.show()
                    it.nameEditText.requestFocus()
                    it.postDelayed({
                        it.context.showKeyBoard(it.nameEditText)
                    }, 200)
                } else {
                    it.checkbox.show()
                    it.nameEditText.hide()
                }
            }
        }

        /**
         * Empties the draft text and unchecks the box. It is called before the row is rebound
         * after a save or removed after a delete.
         */
        fun clear() {
            itemView?.let {
                it.nameEditText.setText("")
                it.checkbox.isChecked = false
            }
        }
    }
}
