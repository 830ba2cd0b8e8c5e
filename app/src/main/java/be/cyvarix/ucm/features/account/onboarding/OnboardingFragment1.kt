/*
 * Shows the first onboarding page, where the user sees or enters the presumed birth date and how
 * many children the first pregnancy holds. On creation it fills the fields from the user held in
 * the shared OnboardingViewModel. It then writes each edit to the children number back into that
 * same pregnancy object. The Next button runs checkFields and only asks the hosting
 * OnboardingActivity to advance when both the children number and the presumed-date layout pass.
 */
package be.cyvarix.ucm.features.account.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.activityViewModels

import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.views.PresumedBirthLayout

import com.google.android.material.textfield.TextInputLayout

class OnboardingFragment1 : BaseFragment() {
    /**
     * Scoped to the activity, so this fragment and the other onboarding pages read and edit one
     * shared user object.
     */
    private val mViewModel: OnboardingViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_onboarding_1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set pregnancy
        val pregnancy = mViewModel.user.pregnancies[0]
        // Fields are prefilled only when the first pregnancy entry is non-null.
        pregnancy?.let {
            requireView().findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<PresumedBirthLayout>(R.id.presumedDateLayout)
                    .pregnancy = pregnancy

            // A stored 0 shows as an empty field rather than "0", for example 0 gives "" and 2
            // gives "2".
            requireView().findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<EditText>(R.id.childrenNumberEdittext)
                    .setText(if (pregnancy.childrenNumber != 0) pregnancy.childrenNumber.toString() else "")
        }

        //children number field, when there is no pregnancy to show it from
        if (pregnancy == null) requireView().findViewById<View>(R.id.pregnancyLayout)
                .findViewById<EditText>(R.id.childrenNumberEdittext)
                .setText("1")

        requireView().findViewById<View>(R.id.pregnancyLayout)
                .findViewById<EditText>(R.id.childrenNumberEdittext)
                .afterTextChanged {
                    // Empty or non-numeric text falls back to 1, for example "" gives 1 and "3"
                    // gives 3.
                    val num = it.toIntOrNull() ?: 1
                    // The pregnancy is looked up again on each edit rather than captured once, so
                    // with no pregnancy the typed value is simply not stored.
                    val pregnancy = mViewModel.user.pregnancies[0]
                    pregnancy?.let {
                        pregnancy.childrenNumber = num
                    }
                }

        //next
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // The hosting activity must be an OnboardingActivity, or this cast throws.
            if (checkFields()) (activity as OnboardingActivity).displayNextPage()
        }
    }

    fun checkFields(): Boolean {
        var childrenNumberValid = true
        var presumedValid = true

        // An empty field is replaced by "0" and flagged as an error, so it never advances blank.
        if (requireView()
                        .findViewById<View>(R.id.pregnancyLayout)
                        .findViewById<EditText>(R.id.childrenNumberEdittext)
                        .text.toString().isEmpty()) {
            requireView()
                    .findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<EditText>(R.id.childrenNumberEdittext).setText("0")

            requireView()
                    .findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<TextInputLayout>(R.id.childrenNumberTextInputLayout)
                    .error = getString(R.string.onboarding_children_number_error)
            childrenNumberValid = false
        } else if (requireView()
                        .findViewById<View>(R.id.pregnancyLayout)
                        .findViewById<EditText>(R.id.childrenNumberEdittext)
                        .text.toString().toInt() < 1
                || requireView()
                        .findViewById<View>(R.id.pregnancyLayout)
                        .findViewById<EditText>(R.id.childrenNumberEdittext)
                        .text.toString().toInt() > 9) {
            requireView()
                    .findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<TextInputLayout>(R.id.childrenNumberTextInputLayout)
                    .error = getString(R.string.onboarding_children_number_error)
            childrenNumberValid = false
        } else {
            // Clearing the error here removes a message left by an earlier failed attempt.
            childrenNumberValid = true
            requireView()
                    .findViewById<View>(R.id.pregnancyLayout)
                    .findViewById<TextInputLayout>(R.id.childrenNumberTextInputLayout)
                    .error = null
        }

        // The presumed-date check runs even when the children number has already failed, so both
        // fields report on the same tap.
        presumedValid = requireView()
                .findViewById<View>(R.id.pregnancyLayout)
                .findViewById<PresumedBirthLayout>(R.id.presumedDateLayout)
                .checkFieldsFilled()

        return childrenNumberValid && presumedValid
    }
}
