package be.cyvarix.ucm.features.baby_and_me

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import be.cyvarix.fuelit.base.BaseRecyclerAdapter
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.BaseRecyclerViewHolder
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.extensions.onItemClicked
import be.cyvarix.ucm.extensions.resizePercentage
import be.cyvarix.ucm.features.baby_and_me.timeline.TimeLineViewModel
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.realm.Realm

import java.text.DateFormat

import kotlinx.android.synthetic.main.dialog_fragment_baby_choice.*
import kotlinx.android.synthetic.main.listitem_pregnancy.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the displaying of the babies, grouped by pregnancy.
 * Selecting an unborn pregnancy selects all of its babies and clears the previous selection,
 * born babies can be added to or removed from the selection.
 */

class BabyChoiceDialogFragment : BottomSheetDialogFragment() {

    // Used as a callback so as to inform who summoned us that we've been dismissed
    var dismissListener : DialogInterface.OnDismissListener? = null

    // The list babies selected as a result of either selecting a single baby or a whole pregnancy
    val selectedBabies  = MutableLiveData<List<Baby>>()

    // A reference to the selected pregnancy to know which item to highlight
    private var mSelectedPregnancy : Pregnancy? = Pregnancy.selectedBabyPregnancy()

    /**
     * One entry per clicked born row. Each entry holds that row's babies, and a row is removed by
     * list equality.
     */
    private val mSelectedBabies : MutableList<List<Baby>> = mutableListOf()

    // Whether several babies can be selected at once
    private val multiSelection by lazy { arguments?.getBoolean("multi-selection") ?: true }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_baby_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If first time, then only expecting pregnancy creation
        if (arguments?.getBoolean("create-pregnancy") == true) {
            // In creation mode the button opens the new-pregnancy flow. Otherwise it only confirms
            // the current selection by dismissing.
            newPregnancyButton.setOnClickListener(onClickNewPregnancy)
        }
        else {
            newPregnancyButton.text = getString(R.string.app_validate)
            newPregnancyButton.setOnClickListener {
                dismiss()
            }
        }

        // Extract the pregnancy id from the selected baby and init the recyclerview
        val selectedBabiesId = arguments?.getLongArray(EXTRA_SELECTED_BABIES_IDS)
        if (selectedBabiesId != null && selectedBabiesId.isNotEmpty()) {
            val realm = Realm.getDefaultInstance()
            // Copying out of Realm detaches the baby, so its pregnancy stays readable after the
            // instance is closed below. Here only the first id is looked up, and its pregnancy
            // decides which unborn row starts highlighted.
            mSelectedPregnancy = realm
                .where(Baby::class.java)
                .equalTo("id", selectedBabiesId.first())
                .findFirst()?.let { realm.copyFromRealm(it) }?.pregnancy
            // Born babies are listed one a row, so each pre-selected one is selected as its own row.
            selectedBabiesId.forEach { id ->
                realm.where(Baby::class.java).equalTo("id", id).findFirst()
                    ?.let { realm.copyFromRealm(it) }?.takeIf { it.isBorn }?.let { mSelectedBabies.add(listOf(it)) }
            }
            realm.close()
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        lifecycleScope.launch {
            // Build baby/pregnancy list
            val adapterItems = listBabies()

            // The view may be destroyed while listBabies suspends, and the synthetic view then
            // returns null, so the adapter is not attached.
            if (recyclerView == null)
                return@launch

            recyclerView.adapter = BabiesAdapter(requireContext(), adapterItems)

            // Pass list click to observers
            recyclerView.onItemClicked { babies: List<Baby> ->

                // If single selection, pass the clicked item and close
                if (!multiSelection) {
                    // postValue delivers on the main thread later, so observers may receive the
                    // value after dismiss() has run.
                    selectedBabies.postValue(babies)

                    // Try to see if a parent fragment exists
                    if (parentFragment != null) {
                        // If it does, forward the selection to its timeline view model
                        val timelineViewModel by viewModels<TimeLineViewModel>({ requireParentFragment() })
                        timelineViewModel.selectBabies(babies)
                    }

                    dismiss()
                }

                else if (babies.isNotEmpty()) {
                    // If multiple selection we can add babies to the list...
                    if (babies[0].pregnancy?.isBorn == false) {
                        // If clicked on a child that is not born yet, then clear up the previous selection
                        mSelectedBabies.clear()
                        // An unborn pregnancy replaces the whole selection. The highlight comes
                        // from mSelectedPregnancy, not from mSelectedBabies, which is left empty.
                        mSelectedPregnancy = babies[0].pregnancy
                        selectedBabies.postValue(babies)
                    }
                    else {
                        // Otherwise selecting users is a matter of adding/removing them to/from the list
                        mSelectedPregnancy = null
                        // Clicking the same row again removes it, so each born row toggles in and
                        // out of the selection.
                        if (!mSelectedBabies.contains(babies))
                            mSelectedBabies.add(babies)
                        else
                            mSelectedBabies.remove(babies)

                        // Rows are stored as groups, so they are flattened to emit a single list
                        // of babies.
                        selectedBabies.postValue(mSelectedBabies.flatten())
                    }

                    (recyclerView.adapter as BabiesAdapter).notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Refreshes the list when the babies changed and forwards the newly created pregnancy
     */
    private val newPregnancyObserver = Observer<Pregnancy> { pregnancy ->
        lifecycleScope.launch {
            val babies = DataManager.listBabies()
            // Refreshes only when a cached ordering exists and differs from the freshly fetched
            // babies. With no cache, listBabies() already queries fresh data.
            if (DataManager.orderedBabies != null && DataManager.orderedBabies != babies) {
                if (recyclerView == null)
                    return@launch

                launch(Dispatchers.Main) {
                    (recyclerView.adapter as BabiesAdapter).refreshWithObjects(babies)
                }
            }
        }

        // The new pregnancy is forwarded and the dialog dismissed right away, without waiting for
        // the list refresh launched above.
        newPregnancy.postValue(pregnancy)
        dismiss()

    }

    /**
     * When a pregnancy is selected, then directly add as observer so as to know when we have received a baby
     */
    private val onClickNewPregnancy : View.OnClickListener = View.OnClickListener {
        // Only one current pregnancy may exist, so creation is refused while one is active.
        if (Pregnancy.currentPregnancy() != null) {
            MaterialDialog.Builder(requireContext())
                .title(R.string.pregnancy_create_error_active_pregnancy_already_exists_title)
                .content(R.string.pregnancy_create_error_active_pregnancy_already_exists_content)
                .positiveText(android.R.string.ok)
                .build()
                .show()
        }
        else {
            val fragment = NewPregnancyDialogFragment()
            // The observer is bound to this dialog's lifecycle, so it stops receiving once this
            // dialog is destroyed.
            fragment.newPregnancy.observe(this@BabyChoiceDialogFragment, newPregnancyObserver)
            fragment.show(childFragmentManager, NewPregnancyDialogFragment.TAG)
        }
    }

    val newPregnancy = MutableLiveData<Pregnancy>()

    override fun onResume() {
        super.onResume()

        resizePercentage(0.9f)
    }

    /**
     * Notify parent that we've been dismissed
     */
    override fun onDismiss(dialog: DialogInterface) {
        // The caller is notified before the base class finishes dismissing.
        dismissListener?.onDismiss(dialog)
        super.onDismiss(dialog)
    }

    private inner class BabiesAdapter(context: Context,
                                      items: List<List<Baby>>)
        : BaseRecyclerAdapter<List<Baby>, BabiesViewHolder>(context, items) {

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): BabiesViewHolder = BabiesViewHolder(parent)
    }

    private inner class BabiesViewHolder(parent: ViewGroup): BaseRecyclerViewHolder<List<Baby>>(R.layout.listitem_pregnancy, parent) {
        override fun bindWithItem(item: List<Baby>) {
            if (item.isEmpty())
                return

            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

            itemView.nameTextview.text = item.map { it.name }.joinToString(separator = " ${itemView.context.getString(R.string.timeline_progress_data_and)} ")
            // The first baby of a row decides the label, so all babies in a row are treated as
            // sharing the same birth status.
            if (item[0].isBorn)
                itemView.birthdateTextview.text = itemView.context.getString(R.string.baby_and_me_baby_selection_born_on, dateFormat.format(item[0].birthdate))
            else if (item[0].pregnancy != null)
                itemView.birthdateTextview.text = itemView.context.getString(R.string.baby_and_me_baby_selection_estimated_birth_on, dateFormat.format(item[0].pregnancy?.presumedBirthdate))


            // Single selection highlights the row containing the stored selected baby id.
            // Multi-selection matches unborn rows by pregnancy id and born rows by membership in
            // mSelectedBabies.
            val shouldTintGold =
                if (!multiSelection)
                    item.firstOrNull { it.id == SharedPrefs.selectedBabyId } != null
                else {
                    // Pregnancy selected - check to see if current pregnancy matches
                    if (!item[0].isBorn) {
                        mSelectedPregnancy?.id == item[0].pregnancy?.id
                    }
                    // Baby selected - check to see if current baby matches
                    else {
                        mSelectedBabies.contains(item)
                    }
                }


            if (shouldTintGold) {
                itemView.pregnancyImageview.setImageResource(R.drawable.ic_baby_single_vector)
            }
            else {
                itemView.pregnancyImageview.setImageResource(R.drawable.ic_baby_single_vector_grey)
            }
        }
    }

    /**
     * The cached ordering from DataManager is preferred, and it is queried only when no cache
     * exists.
     */
    suspend fun listBabies() : List<List<Baby>> {
        val babies = DataManager.orderedBabies

        return if (babies == null)
            DataManager.listBabies()
        else
            babies
    }

    companion object {

        const val EXTRA_SELECTED_BABIES_IDS = "extra-selected-babies-ids"
        const val TAG = "baby_choice_frag"

        /**
         * Opens the dialog in multi-selection mode with the given babies pre-selected
         */
        @JvmStatic
        fun newInstance(selectedBabyId: LongArray = longArrayOf(SharedPrefs.selectedBabyId)) : BabyChoiceDialogFragment {
            // This overload always uses multi-selection and never sets create-pregnancy, so the
            // button acts as a validate button. The default argument pre-selects the stored
            // selected baby.
            return BabyChoiceDialogFragment().apply {
                arguments = Bundle().apply {
                    putLongArray(EXTRA_SELECTED_BABIES_IDS, selectedBabyId)
                    putBoolean("multi-selection", true)
                }
            }
        }

        /**
         * @param[canCreatePregancny] If set to true, then we can use the dialog to create a new pregnancy. Else only select
         * @param[multiSelection] Whether several babies can be selected at once
         */
        @JvmStatic
        fun newInstance(canCreatePregancny: Boolean, multiSelection: Boolean) : BabyChoiceDialogFragment {
            return BabyChoiceDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("create-pregnancy", canCreatePregancny)
                    putBoolean("multi-selection", multiSelection)
                }
            }
        }
    }
}
