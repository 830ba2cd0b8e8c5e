/*
 * Shows the second onboarding page, which collects the mother's country and post code, her birth
 * date and her professional status. All fields are filled from the user in the shared
 * OnboardingViewModel, and callbacks write each change straight back to that user. The Next button
 * first requires network access. It then validates the post code and date, and only on success
 * asks OnboardingActivity for the next page.
 */
package be.cyvarix.ucm.features.account.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.activityViewModels

import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.onItemSelected
import be.cyvarix.ucm.features.account.ProfessionalStatus
import be.cyvarix.ucm.features.account.ProfessionalStatusAdapter
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.DateField
import be.cyvarix.ucm.views.PostCodeLayout

import com.google.android.material.textfield.TextInputLayout

import java.util.Date

class OnboardingFragment2 : BaseFragment() {

    private val mViewModel: OnboardingViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_onboarding_2)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set fields
        mViewModel.user.countryCode?.let {
            requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).selectedCountryCode = it
        }

        mViewModel.user.postCode?.let {
            requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).postCode = it
        }

        mViewModel.user.birthDate?.let {
            requireView().findViewById<DateField>(R.id.momBirthdateField).displayDate(it)
        }

        //setup fields
        requireView().findViewById<DateField>(R.id.momBirthdateField).setMaxDate(Date())
        requireView().findViewById<DateField>(R.id.momBirthdateField).onDateSet {
            mViewModel.user.birthDate = it
        }

        // Country and post code are stored together, so the user never holds a code paired with a
        // stale country.
        requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).onPostCodeSet { countryCode, postCode ->
            mViewModel.user.countryCode = countryCode
            mViewModel.user.postCode = postCode
        }

        setupProfessionalSpinner()

        //next
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Without a connection a dialog is shown and the handler returns before any validation
            // or page change.
            if (!requireContext().isNetworkAvailable()) {
                AppUtils.showNoInternetDialog(requireContext())
                return@setOnClickListener
            }
            if (checkFields()) (activity as OnboardingActivity).displayNextPage()
        }
    }

    private fun setupProfessionalSpinner() {
        //professional status selector
        requireView().findViewById<Spinner>(R.id.professionalStatusSpinner).onItemSelected { status: ProfessionalStatus ->
            mViewModel.user.professionalStatusEnum = status
        }
        requireView().findViewById<Spinner>(R.id.professionalStatusSpinner).adapter = ProfessionalStatusAdapter(
                requireContext(),
                R.layout.spinner_item
        )

        mViewModel.user.professionalStatusEnum?.let {
            // The enum ordinal is used as the spinner position, so the adapter's item order must
            // match the ProfessionalStatus declaration order.
            requireView().findViewById<Spinner>(R.id.professionalStatusSpinner).setSelection(it.ordinal)
        }
    }

    fun checkFields(): Boolean {
        var postFilled = requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).checkValidity()

        // A length of zero means no date text, and the error is set on the surrounding input
        // layout.
        if (requireView().findViewById<DateField>(R.id.momBirthdateField).length() <= 0) {
            requireView().findViewById<TextInputLayout>(R.id.momBirthdayInputLayout).error = getString(R.string.forms_error_fill_all_fields)
        }
        val dateFilled = requireView().findViewById<DateField>(R.id.momBirthdateField).isValid()

        // Both checks run before they are combined, so each field shows its own feedback on the
        // same tap.
        return postFilled && dateFilled
    }

}
