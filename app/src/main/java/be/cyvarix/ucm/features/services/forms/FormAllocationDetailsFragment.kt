/*
 * Shows a form that collects a mother's details, the presumed birth date, a certificate file and a
 * post code, and sends them as one Form.AllocationForm through ApiRetriever.sendForm.
 * onViewCreated wires the switches and checkbox, prefills the fields from the current user and
 * pregnancy, and keeps the send button enabled only while the checkbox is ticked. sendForm
 * validates every mandatory field, gathers the values, and disables the button while the request
 * runs. On success the fields are reset by initFields again; on error the form is kept so it can
 * be resent.
 */
package be.cyvarix.ucm.features.services.forms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showPopup
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.views.FileSelectorLayout

import kotlinx.android.synthetic.main.fragment_form_allocation_details.*

class FormAllocationDetailsFragment : BaseToolbarFragment() {
    // Read on each access because the synthetic view references resolve only once the layout
    // exists and change with each view; the list is first read from initFields during onViewCreated.
    private val mandatoryFields get() =
        listOf<EditText>(firstNameEdittext,
                lastNameEdittext,
                birthdateMotherEdittext,
                birthdateMotherEdittext,
                phoneNumberMotherEdittext,
                emailEdittext,
                ibanEditText,
                childrenNumberEdittext,
                birthdateField)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.services_forms_form1_title)
        logScreen("Formulaire de demande de prime de naissance")

        // Turning the mother switch on hides the father switch, and turning it off shows it again.
        motherSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                fatherSwitch.hide()
            } else {
                fatherSwitch.show()
            }
        }

        initFields()

        fileSelectorLayout.setup(this, FileSelectorLayout.PICKER_TYPE_IMAGES_AND_PDFS, getString(R.string.app_certificate))
        buttonSend.setOnClickListener { sendForm() }
        
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            enableButton(isChecked)
        }
        
        // The checkbox listener is attached only after initFields has unticked the box, so this
        // call is what puts the button into its first state.
        enableButton(checkbox.isChecked)
    }

    private fun enableButton(enable: Boolean) {
        buttonSend.isEnabled = enable
        // A disabled button is dimmed to a quarter of its opacity rather than hidden.
        buttonSend.alpha = if (enable) 1f else 0.25f
    }

    private fun initFields() {
        mandatoryFields.forEach { field -> field.afterTextChanged {
            // Empty text is not checked here, so clearing a field shows no error at once; empty
            // fields are caught when sending.
            if (it.isNotEmpty()) {
                field.isValid()
            }
        }}
        
        // With no current user the fields keep whatever text they hold, which also applies when
        // initFields resets the form after a send.
        User.currentUser()?.let { user ->
            emailEdittext.setText(user.email)
            birthdateMotherEdittext.displayDate(user.birthDate)
            lastNameEdittext.setText(user.lastname)
            firstNameEdittext.setText(user.firstname)
            phoneNumberMotherEdittext.setText(user.phoneNumber)
        }

        Pregnancy.currentPregnancy()?.let { pregnancy ->
            birthdateField.displayDate(pregnancy.presumedBirthdate)
            // The count is the size of the babies list, so a pregnancy with two babies fills in
            // "2".
            childrenNumberEdittext.setText(pregnancy.babies.size.toString())
        }

        ibanEditText.setText("")
        // Once the checkbox listener is attached, this untick also disables the send button.
        checkbox.isChecked = false
        motherSwitch.isChecked = false
        fatherSwitch.isChecked = false
        fileSelectorLayout.clear()
    }

    private fun isValid(): Boolean {
        var valid = true
        // every field is checked so that each one shows its own error
        mandatoryFields.forEach {
            // The infix `and` evaluates both sides, unlike `&&`, so isValid still runs on later
            // fields after one has failed.
            valid = valid and it.isValid(R.string.forms_error_fill_all_fields)
        }

        if (!valid) {
            showPopup(R.string.forms_error_contact_form_invalid)
        }

        return valid
    }

    private fun sendForm() {
        if (!isValid()) {
            return
        }

        val firstname = firstNameEdittext.toText()
        val lastname = lastNameEdittext.toText()
        val birthdate = birthdateMotherEdittext.date
        val phone = phoneNumberMotherEdittext.toText()
        val email = emailEdittext.toText()
        val iban = ibanEditText.toText()
        // Text that is not a whole number, such as an empty field or "two", is sent as 0, while
        // "2" is sent as 2.
        val childrenNumber = childrenNumberEdittext.toText().toIntOrNull() ?: 0
        val presumedBirthdate = birthdateField.date
        val motherAuthorized = motherSwitch.isChecked
        val fatherAuthorized = fatherSwitch.isChecked
        val file = fileSelectorLayout.file
        val isWallon = giftCheckbox.isChecked
        val postCode = postCodeLayout.postCode
        val countryCode = postCodeLayout.selectedCountryCode

        // The arguments are positional, so their order must follow the constructor's parameters;
        // here phone comes before birthdate, unlike the order they are read in above.
        val allocationForm = Form.AllocationForm(
                firstname,
                lastname,
                phone,
                birthdate,
                email,
                file,
                iban,
                childrenNumber,
                presumedBirthdate,
                motherAuthorized,
                fatherAuthorized,
                isWallon,
                countryCode,
                postCode
        )

        loadingLayout.showLoading(R.string.form_sending)
        // Disabled while sending, so a second tap sends no second form.
        enableButton(false)
        ApiRetriever.sendForm(requireContext(),
                allocationForm,
                ResponseCallback(
                        {
                            // The callbacks may arrive off the main thread. If the fragment is no
                            // longer attached, activity is null, or it has no view once on the main
                            // thread, and the UI update is skipped. initFields unticks the
                            // checkbox, so the button stays disabled.
                            activity?.runOnUiThread {
                                view ?: return@runOnUiThread
                                loadingLayout.hideLoading()
                                initFields()
                                showPopup(R.string.contact_us_message_sent)
                            }

                        },
                        {
                            activity?.runOnUiThread {
                                view ?: return@runOnUiThread
                                loadingLayout.hideLoading()
                                // After a failure the button follows the checkbox again, so the
                                // same data can be resent without retyping.
                                enableButton(checkbox.isChecked)
                                // Only a non-null error is shown; with a null error the loading
                                // view disappears without a message.
                                if (it != null) {
                                    showPopup(it.message)
                                }
                            }
                        }))

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // request code used by the file selector for its permission request
        if (requestCode == FileSelectorLayout.REQUEST_CODE) {
            fileSelectorLayout.onRequestPermissionsResult(grantResults)
        } else {
            // Any other request code is passed on to the base fragment.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is handed to the file selector first, together with its request
        // code, and then passed to the base class.
        fileSelectorLayout.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun layoutId() = R.layout.fragment_form_allocation_details

    companion object {
        @JvmStatic
        fun newInstance() = FormAllocationDetailsFragment()
    }

}
