/*
 * Collects an affiliation request on screen and hands it to the view model for sending. When the
 * view is created it wires the file selector, the send and unknown-national-number buttons and the
 * consent checkbox, then observes the view model's user and send-state LiveData. The user prefills
 * name, email, birthdate and phone; the state drives a loading overlay and a success popup.
 * Pressing send reveals the birthdate field when no national number was typed, validates every
 * field, and passes all values to the view model, which posts the state changes back. Permission
 * and activity results are forwarded to the file selector so picking can finish.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.isFilled
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showPopup
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.views.DateField
import be.cyvarix.ucm.views.FileSelectorLayout
import be.cyvarix.ucm.views.LoadingLayout
import be.cyvarix.ucm.views.PostCodeLayout
import com.google.android.material.textfield.TextInputEditText

class CamilleAffiliationFormFragment : BaseToolbarFragment() {

    /**
     * viewModels() scopes the view model to this fragment, so it outlives configuration changes
     * and its init prefill runs once per fragment instance, not once per view.
     */
    private val viewModel: CamilleAffiliationFormViewModel by viewModels()

    /**
     * Built on each use from requireView(), so it must not be read before onViewCreated and holds
     * the views of the current view.
     */
    private val identificationFields get() =
        listOf<View>(
            requireView().findViewById(R.id.birthdateTextInputLayout)
        )

    /**
     * A null value is ignored, so the fields keep whatever they already hold.
     */
    private val userObserver = Observer<User> { user ->
        user?.let { showUser(it) }
    }

    // 0 = sending, 1 = success, 2 = failed
    private val stateObserver = Observer<Int> { state ->
        state?.let {
            // Only 1 shows a message; 2 and any other value just hide the loader, so a failed send
            // shows nothing here.
            when (it) {
                0 -> requireView().findViewById<LoadingLayout>(R.id.loadingLayout).showLoading(R.string.form_sending)
                1 -> {
                    requireView().findViewById<LoadingLayout>(R.id.loadingLayout).hideLoading()
                    showPopup(R.string.form4_loader_message_success)
                }
                2 -> requireView().findViewById<LoadingLayout>(R.id.loadingLayout).hideLoading()
                else -> requireView().findViewById<LoadingLayout>(R.id.loadingLayout).hideLoading()
            }
        }
    }

    override fun layoutId() = R.layout.fragment_form_camille_affiliation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logScreen("Formulaire affiliation Camille")

        // Passing this fragment lets the selector ask for permissions and start pickers, whose
        // results come back through onRequestPermissionsResult and onActivityResult below.
        requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).setup(this, FileSelectorLayout.PICKER_TYPE_IMAGES_AND_PDFS, getString(R.string.form4_field_add_id_card), true)
        requireView().findViewById<AppCompatButton>(R.id.buttonSend).setOnClickListener { onClickValidate() }
        requireView().findViewById<AppCompatButton>(R.id.unknownNissButton).setOnClickListener { showIdentificationFields() }

        // Observing with viewLifecycleOwner stops delivery before the view is destroyed, so the
        // requireView() calls inside the observers have a view; a recreated view gets the latest
        // values again.
        viewModel.userData.observe(viewLifecycleOwner, userObserver)
        viewModel.state.observe(viewLifecycleOwner, stateObserver)

        setTitle(R.string.services_forms_form4_title)
        requireView().findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, _ -> updateButtonAvailable() }
        // Run once so the button's enabled state and alpha match the checkbox before the user
        // touches it.
        updateButtonAvailable()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only requests with the file selector's request code are routed to it; all others go to
        // the default handling.
        if (requestCode == FileSelectorLayout.REQUEST_CODE) {
            requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).onRequestPermissionsResult(grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded whatever its request code, so the selector must decide which
        // ones are its own.
        requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each field is set only when the user has that value, so missing values leave the field
     * untouched.
     */
    private fun showUser(user: User) {
        user.firstname?.let { requireView().findViewById<TextInputEditText>(R.id.firstNameEdittext).setText(it) }
        user.lastname?.let { requireView().findViewById<TextInputEditText>(R.id.lastNameEdittext).setText(it) }
        user.email?.let { requireView().findViewById<TextInputEditText>(R.id.emailEdittext).setText(it) }
        user.birthDate?.let { requireView().findViewById<DateField>(R.id.birthdateEdittext).displayDate(it) }
        user.phoneNumber?.let { requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdittext).setText(it) }
    }

    private fun showIdentificationFields() {
        identificationFields.forEach { it.show() }
    }

    private fun onClickValidate() {
        // Revealed before validating so that, with no national number, the user can see the
        // birthdate field that isValid then requires.
        if (!isNISSAvailable()) showIdentificationFields()
        if (isValid()) {
            viewModel.sendForm(
                    requireContext(),
                    requireView().findViewById<TextInputEditText>(R.id.firstNameEdittext).toText(),
                    requireView().findViewById<TextInputEditText>(R.id.lastNameEdittext).toText(),
                    requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdittext).toText(),
                    requireView().findViewById<DateField>(R.id.birthdateEdittext).date,
                    requireView().findViewById<TextInputEditText>(R.id.emailEdittext).toText(),
                    requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).file,
                    requireView().findViewById<TextInputEditText>(R.id.nationalNumberEditText).toText(),
                    requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).selectedCountryCode,
                    requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).postCode
            )
        }
    }

    private fun isValid(): Boolean {
        // The non-short-circuit and evaluates every check even after one fails. The final if/else
        // is one operand: with a national number typed that field is checked, otherwise the
        // birthdate must be filled, e.g. empty number plus a set birthdate makes the last operand
        // true.
        return  requireView().findViewById<TextInputEditText>(R.id.firstNameEdittext).isFilled() and
                requireView().findViewById<TextInputEditText>(R.id.lastNameEdittext).isFilled() and
                requireView().findViewById<TextInputEditText>(R.id.emailEdittext).isFilled() and
                requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).checkValidity() and
                requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).isValid() and
                if (isNISSAvailable()) requireView().findViewById<TextInputEditText>(R.id.nationalNumberEditText).isFilled()
                else requireView().findViewById<DateField>(R.id.birthdateEdittext).isFilled()
    }

    private fun updateButtonAvailable() {
        // Checked gives an enabled button at alpha 1; unchecked gives a disabled one dimmed to
        // 0.25.
        requireView().findViewById<AppCompatButton>(R.id.buttonSend).setEnabled(requireView().findViewById<CheckBox>(R.id.checkbox).isChecked)
        requireView().findViewById<AppCompatButton>(R.id.buttonSend).setAlpha(if (requireView().findViewById<CheckBox>(R.id.checkbox).isChecked) 1f else 0.25f)
    }

    private fun isNISSAvailable(): Boolean {
        val nationalNumber = requireView().findViewById<TextInputEditText>(R.id.nationalNumberEditText).text
        // Any non-empty text counts, so a single space makes this true and skips the birthdate
        // requirement.
        return nationalNumber != null && 0 < nationalNumber.length
    }
}
