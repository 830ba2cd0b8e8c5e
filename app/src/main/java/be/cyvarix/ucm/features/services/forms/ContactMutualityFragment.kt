/*
 * Runs a contact form screen. It prefills the fields from the current user and pregnancy,
 * validates the mandatory fields and postcode, and hands a Form.ContactMCForm to
 * ContactMutualityViewModel. It then follows the view model's integer state to show or hide
 * loading and to reset the form after a successful send. The send button is usable only while the
 * checkbox is ticked.
 */
package be.cyvarix.ucm.features.services.forms

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.showPopup
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.utils.KeyboardOverlapFixer
import kotlinx.android.synthetic.main.fragment_form_contact.view.*

class ContactMutualityFragment : BaseToolbarFragment() {
	private val mViewModel: ContactMutualityViewModel by viewModels()
	// A getter, not a stored list, so each access calls requireView() again and throws if the view
	// does not exist.
	private val mandatoryFields get() =
		listOf(requireView().firstNameEdittext, requireView().lastNameEdittext, requireView().phoneEditText)

	override fun layoutId(): Int = R.layout.fragment_form_contact

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The fragment itself is the lifecycle owner, so the observer is registered once and
		// outlives view recreation.
		mViewModel.state.observe(this, stateObserver)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setTitle(R.string.services_forms_form2_title)
		logScreen("Formulaire contact MC")

		requireView().sendButton.setOnClickListener(onClickSend)
		requireView().checkbox.setOnCheckedChangeListener { _, checked -> enableButton(checked) }
		initFields()
		// The checked-change listener fires only on later changes, so the button's initial state
		// is set here from the checkbox.
		enableButton(requireView().checkbox.isChecked)

		lifecycle.addObserver(KeyboardOverlapFixer(requireActivity(), requireView().messageEditText, 200.dp))
	}

	/**
	 * Observes state of view model to update UI (0 = sending, 1 = sent, anything else = failed)
	 */
	private val stateObserver = Observer<Int?> {
		when (it) {
			// The LiveData holds null until the first sendForm call; nothing happens then.
			null -> {}
			0 -> requireView().loadingLayout.showLoading(R.string.form_sending)
			1 -> {
				requireView().loadingLayout.hideLoading()
				// Refills the fields and unticks the checkbox, which disables the send button
				// through the checkbox listener.
				initFields()
				showPopup(R.string.contact_us_message_sent)
			}
			else -> {
				requireView().loadingLayout.hideLoading()
			}
		}
	}

	private fun enableButton(enable: Boolean) {
		requireView().sendButton.isEnabled = enable
		requireView().sendButton.alpha = if (enable) 1f else .25f
	}

	private fun initFields() {
		// A mandatory field is rechecked as soon as it holds text; emptying it triggers no check.
		mandatoryFields.forEach { field ->
			field.afterTextChanged { s -> if (s.isNotEmpty()) field.isValid() }
		}

		// With no current user, nothing is prefilled or reset.
		User.currentUser()?.let {
			requireView().firstNameEdittext.setText(it.firstname)
			requireView().lastNameEdittext.setText(it.lastname)
			requireView().birthdateMotherEdittext.displayDate(it.birthDate)
			requireView().estimatedChildBirthField.displayDate(Pregnancy.currentPregnancy()?.presumedBirthdate)
			requireView().phoneEditText.setText(it.phoneNumber)
			requireView().messageEditText.setText("")
			requireView().checkbox.isChecked = false
		}
	}

	private val onClickSend= View.OnClickListener {
		// If validation fails or there is no network, nothing is sent. An invalid form gets a
		// popup from isValid.
		if (isValid() && requireContext().isNetworkAvailable()) {
			val form = Form.ContactMCForm(
				userFirstName = requireView().firstNameEdittext.toText(),
				userLastName = requireView().lastNameEdittext.toText(),
				countryCode = requireView().postCodeLayout.selectedCountryCode,
				postCode = requireView().postCodeLayout.postCode,
				userPhone = requireView().phoneEditText.toText(),
				userBirthdate = requireView().birthdateMotherEdittext.date,
				presumedBirthDate = requireView().estimatedChildBirthField.date,
				question = requireView().messageEditText.toText(),
				infosCheckbox = requireView().checkbox.isChecked
			)
			mViewModel.sendForm(requireContext(), form)
		}
	}



	private fun isValid(): Boolean {
		var valid = true
		mandatoryFields.forEach {
			// isValid is called before && valid, so every field is checked and shows its error
			// even after an earlier one failed, e.g. first name empty still checks last name.
			valid = it.isValid(errorRes = R.string.forms_error_fill_all_fields) && valid
		}

		val validPostCodeLayout = requireView().postCodeLayout.checkValidity()
		if (!validPostCodeLayout) {
			// Scrolls the postcode layout into view with a 200 dp margin above it.
			requireView().scrollView.scrollTo(0, requireView().postCodeLayout.top - 200.dp)
		}

		valid = validPostCodeLayout && valid

		if (!valid) {
			showPopup(R.string.forms_error_contact_form_invalid)
		}
		return valid
	}
}
