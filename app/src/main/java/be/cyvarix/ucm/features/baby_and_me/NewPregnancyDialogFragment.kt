/*
 * Shows a dialog that creates or edits a pregnancy, or edits or deletes a single baby, depending
 * on which argument the fragment was built with. onCreate subscribes observers to the view model's
 * LiveData, and onViewCreated reads the arguments and asks the view model to load either a baby or
 * a pregnancy. The observers then fill the toolbar and the children-number field, and build one
 * BabyLayout row per child through addChildrenFields. Save and delete go through the view model,
 * and each result is re-posted on this fragment's public LiveData before the dialog dismisses
 * itself; on error both buttons are re-enabled so the user can retry.
 */
package be.cyvarix.ucm.features.baby_and_me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseDialogFragment
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.children
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.resizePercentage
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.features.baby_and_me.timeline.PregnancyEditViewModel
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.views.BabyLayout
import be.cyvarix.ucm.views.DateField
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.fragment_baby_pregnancy_edit.*
import kotlinx.android.synthetic.main.fragment_baby_pregnancy_edit.view.*
import java.util.Date

class NewPregnancyDialogFragment : BaseDialogFragment() {

    /**
     * Scoped to this fragment by viewModels(), so loaded state survives configuration changes
     * while the fragment exists.
     */
    private val mViewModel: PregnancyEditViewModel by viewModels()

    /**
     * Outputs for whoever shows the dialog; each is posted from the matching view model result
     * just before dismiss.
     */
    val newPregnancy = MutableLiveData<Pregnancy>()
    val deletedPregnancy = MutableLiveData<Pregnancy>()
    val deletedBaby = MutableLiveData<Baby>()
    val editedBaby = MutableLiveData<Baby>()

    /**
     * Names typed into the rows in create mode, captured before the rows are rebuilt so that
     * changing the count keeps names already entered.
     */
    val tempBabiesNames = mutableListOf<String>()

    /**
     * Baby mode: hides the pregnancy-only fields, offers delete, titles the toolbar with the
     * baby's name and builds exactly one row.
     */
    private val babyObserver = Observer<Baby> { it ->
        it?.let {
            presumedDateLayout.hide()
            childrenNumberTextInputLayout.hide()

            deleteButton.show()
            toolbar.title = it.name

            addChildrenFields(1)
        }
    }

    /**
     * Pregnancy mode: the title lists the babies' names when editing and uses the create title
     * otherwise. updateUI writes the count into the field, whose afterTextChanged listener then
     * builds the rows.
     */
    private val initialPregnancyObserver = Observer<Pregnancy> { it ->
        it?.let {
            pregnancyLayout.presumedDateLayout.pregnancy = it

            val isEditingPregnancy = mViewModel.isEditingPregnancy
            if (isEditingPregnancy) {
                deleteButton.show()
            }
            toolbar.title =
                if (isEditingPregnancy) it.displayBabiesNames(requireContext()) else getString(R.string.pregnancy_create_screen_title)

            updateUI()
        }
    }

    private val newPregnancyObserver = Observer<Pregnancy> { it ->
        newPregnancy.postValue(it)
        // Re-enabled here because onClickSave disables it before calling createOrUpdatePregnancy.
        saveButton.isEnabled = true
        dismiss()
    }

    private val deletedPregnancyObserver = Observer<Pregnancy> { it ->
        deletedPregnancy.postValue(it)
        dismiss()
    }

    private val deletedBabyObserver = Observer<Baby> { it ->
        deletedBaby.postValue(it)
        deleteButton.isEnabled = true
        dismiss()
    }

    private val editedBabyObserver = Observer<Baby> { it ->
        editedBaby.postValue(it)
        saveButton.isEnabled = true
        dismiss()
    }

    /**
     * The error text is ignored; only the buttons are restored.
     */
    private val errorObserver = Observer<String> {
        deleteButton.isEnabled = true
        saveButton.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment as owner, so delivery waits until the fragment is started,
        // which is after onViewCreated has set up the views and listeners.
        mViewModel.originalPregnancy.observe(
            this,
            initialPregnancyObserver
        )
        mViewModel.newPregnancy.observe(this, newPregnancyObserver)
        mViewModel.deletedPregnancy.observe(this, deletedPregnancyObserver)

        mViewModel.babyData.observe(this, babyObserver)
        mViewModel.deletedBaby.observe(this, deletedBabyObserver)
        mViewModel.editedBaby.observe(this, editedBabyObserver)

        mViewModel.errorData.observe(this, errorObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_baby_pregnancy_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A baby argument takes precedence; without a pregnancy argument a fresh Pregnancy() is
        // loaded, which is create mode.
        val baby = arguments?.getParcelable<Baby>(EXTRA_BABY)
        val pregnancy = (arguments?.getParcelable<Pregnancy>(EXTRA_PREGNANCY)) ?: Pregnancy()

        when {
            baby != null -> mViewModel.showBaby(baby)

            else -> mViewModel.loadOriginalpregnancy(requireContext(), pregnancy)
        }

        //toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener {
            requireActivity().hideKeyboard()
            dismiss()
        }

        //childrens number
        pregnancyLayout.childrenNumberEdittext.afterTextChanged {
            try {
                // Count edits are ignored until a pregnancy has loaded, so in baby mode the rows
                // are never rebuilt from this field.
                if (mViewModel.originalPregnancy.value != null) {
                    // Throws on empty or non-numeric text, for example while the field is cleared;
                    // the exception is caught below and the existing rows stay as they are.
                    val newNumber = it.toInt()
                    mViewModel.pregnancy.childrenNumber = newNumber
                    addChildrenFields(newNumber)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        saveButton.setOnClickListener(onClickSave)
        deleteButton.setOnClickListener(onClickDelete)
    }

    override fun onResume() {
        super.onResume()
        resizePercentage(1f, -2f)
    }

    private fun updateUI() {
        pregnancyLayout.childrenNumberEdittext.setText(mViewModel.pregnancy.childrenNumber.toString())
    }

    /**
     * Rebuilds babiesLayout with childrenNumber rows. For a count of 3 the placeholders are the
     * "first" string, then the "others" string formatted with 2 and with 3.
     */
    private fun addChildrenFields(childrenNumber: Int) {
        if (!mViewModel.isEditingPregnancy) {
            tempBabiesNames.clear()
            babiesLayout.children
                .forEach { child ->
                    if (child is BabyLayout) {
                        tempBabiesNames.add(child.findViewById<TextInputEditText>(R.id.nameEdittext).text.toString())
                    }
                }
        }
        babiesLayout.removeAllViews()

        for (i in 0 until childrenNumber) {
            val placeholder = when (i) {
                0 -> getString(R.string.pregnancy_create_babies_placeholder_first)
                else -> getString(R.string.pregnancy_create_babies_placeholder_others, i + 1)
            }

            val babyLayout = BabyLayout(requireContext())
            val nameEditText = babyLayout.findViewById<TextInputEditText>(R.id.nameEdittext)
            // Picking a date in any row copies it to every row whose baby has no birth date yet,
            // ticking its born checkbox and marking it edited so the save path will send it.
            babyLayout.findViewById<DateField>(R.id.birthDateField).onDateSet { date ->
                requireView().babiesLayout.children
                    .forEach { child ->
                        if (child is BabyLayout && (child.baby?.birthdate) == null) {
                            child.findViewById<CheckBox>(R.id.babyBornCheckbox).isChecked = true
                            child.baby?.birthdate = date
                            child.edited = true
                            child.findViewById<DateField>(R.id.birthDateField).displayDate(date)
                        }
                    }
            }
            // A birth date cannot be later than the moment the row was built.
            babyLayout.findViewById<DateField>(R.id.birthDateField).setMaxDate(Date())

            nameEditText.hint = placeholder

            babiesLayout.addView(babyLayout)

            // When editing, row i takes the stored baby i. If the count was raised above the
            // number of stored babies, the index throws and the row gets an empty Baby: with 2
            // stored babies and a count of 3, the third row is blank.
            if (mViewModel.isEditingPregnancy) {
                try {
                    babyLayout.baby = mViewModel.pregnancy.babies[i]
                } catch (e: Exception) {
                    e.printStackTrace()
                    babyLayout.baby = Baby()
                }
            } else if (mViewModel.isEditingBaby && mViewModel.babyData.value != null) {
                babyLayout.baby = mViewModel.babyData.value
            } else {
                // In create mode each row gets a new Baby plus the name saved earlier. When there
                // are more rows than saved names, the lookup throws, the exception is swallowed
                // and the name stays empty.
                try {
                    babyLayout.baby = Baby()
                    nameEditText.setText(tempBabiesNames[i])
                } catch (e: Exception) {
                }
            }
        }
    }

    private val onClickSave = View.OnClickListener {
        //Existing Baby
        if (mViewModel.originalPregnancy.value == null) {
            requireView().babiesLayout.children
                .forEach { child ->
                    if (child is BabyLayout && child.edited && child.baby != null && child.findViewById<DateField>(R.id.birthDateField).isValid()) {
                        mViewModel.updateBaby(child.baby!!)
                    }
                }
            return@OnClickListener
        }

        //New or Existing Pregnancy
        val babies = requireView().babiesLayout.children
            .mapNotNull { child ->
                val babyLayout = (child as BabyLayout)
                // Rows without a Baby contribute a new one holding just the typed name.
                babyLayout.baby ?: Baby().apply {
                    name = babyLayout.findViewById<TextInputEditText>(R.id.nameEdittext).text.toString()
                }
            }

        val newPresumedBirthdate = mViewModel.pregnancy.presumedBirthdate
        // Replaces the pregnancy's babies with the ones currently shown, in row order.
        mViewModel.pregnancy.apply {
            this.babies.clear()
            this.babies.addAll(babies)
            presumedBirthdate = newPresumedBirthdate
        }

        // Checks run in order: date fields, then the count, then each row. The first failure
        // returns with the save button still enabled.
        val isPregnancyValid = pregnancyLayout.presumedDateLayout.checkFieldsFilled()
                && (newPresumedBirthdate != null)

        if (!isPregnancyValid) {
            return@OnClickListener
        }

        // The count must parse to a number from 1 to 9, so "0", "10" or "abc" fail, because
        // toIntOrNull gives null for text that is not a number.
        val isNumberValid =
            childrenNumberEdittext.isValid(R.string.onboarding_children_number_error, {
                try {
                    (it.toIntOrNull() in 1..9)
                } catch (e: Exception) {
                    false
                }
            })

        if (!isNumberValid) {
            return@OnClickListener
        }

        val babiesValidations = babiesLayout.children.mapNotNull { it as? BabyLayout }
            .all { babyLayout -> babyLayout.isValid() }

        if (!babiesValidations) {
            return@OnClickListener
        }

        // Stays disabled until newPregnancyObserver or errorObserver fires.
        saveButton.isEnabled = false

        mViewModel.createOrUpdatePregnancy()
    }
    
    /**
     * Asks for confirmation with a baby or pregnancy message. The deletion result comes back
     * through deletedBabyObserver or deletedPregnancyObserver, which dismiss the dialog.
     */
    private val onClickDelete = View.OnClickListener {
        val isBabyMode = mViewModel.isEditingBaby
        MaterialDialog.Builder(requireContext())
            .content(getString(
                if (isBabyMode) R.string.baby_edit_delete_confirm_message else R.string.pregnancy_create_delete_confirm_message
            )
            )
            .positiveText(android.R.string.yes)
            .negativeText(android.R.string.no)
            .onPositive { _, _ ->
                when {
                    mViewModel.isEditingBaby -> mViewModel.deleteBaby()
                    else -> mViewModel.deletePregnancy()
                }
            }.build()
            .show()
    }

    companion object {

        const val TAG = "new_pregnancy_frag"

        /**
         * Argument keys written by newInstance and read in onViewCreated.
         */
        const val EXTRA_PREGNANCY = "extra-pregnancy"
        const val EXTRA_BABY = "extra-baby"

        /**
         * Opens the dialog in pregnancy mode; an empty Pregnancy() gives create mode.
         */
        @JvmStatic
        fun newInstance(pregnancy: Pregnancy): NewPregnancyDialogFragment {
            return NewPregnancyDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_PREGNANCY, pregnancy)
                }
            }
        }

        /**
         * Opens the dialog in single-baby mode, which onViewCreated prefers over any pregnancy
         * argument.
         */
        @JvmStatic
        fun newInstance(baby: Baby): NewPregnancyDialogFragment {
            return NewPregnancyDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_BABY, baby)
                }
            }
        }

    }
}
