/*
 * Shows a form for registering a baby, in which the parent's fields are prefilled from the current
 * user, and sends it to the server. onViewCreated first resets and prefills the fields, then wires
 * the listeners. The send button is enabled only while the terms checkbox is checked. A tap on
 * send runs isValid, which marks every missing entry, and only then sendForm, which builds a
 * Form.BabyMCForm from the views. Whether the upload succeeds or fails, initFields runs again to
 * reset the baby section. Permission and activity results are passed to the file selector, which
 * picks the birth certificate.
 */
package be.cyvarix.ucm.features.services.forms

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatEditText

import be.cyvarix.ucm.R
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.base.SpinnerAdapter
import be.cyvarix.ucm.extensions.addClickableLink
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.colorFromAttr
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.scrollTo
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showPopup
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.FileSelectorLayout

import kotlinx.android.synthetic.main.fragment_form_baby_mc.view.*

import java.util.Date

/**
 * Every field access goes through requireView(), so any method here must run only while the
 * fragment's view exists.
 */
class BabyMCFormFragment : BaseToolbarFragment() {

    /**
     * Read from the current view on each access, as the views exist only after the layout is
     * inflated and are made again with each view. Order is top to bottom of the form.
     */
    private val mandatoryFields: List<AppCompatEditText> get() =
        listOf(
            requireView().firstNameEdittext,
            requireView().lastNameEdittext,
            requireView().birthdateEdittext,
            requireView().nationalNumberEditText,
            requireView().phoneNumberEdittext,
            requireView().emailEdittext,
            requireView().babyLastNameEdittext,
            requireView().babyFirstNameEdittext,
            requireView().babyBirthdateEdittext)

    override fun layoutId() = R.layout.fragment_form_baby_mc

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFields()
        logScreen("Formulaire inscription MC")

        requireView().checkbox.setOnCheckedChangeListener { _, checked ->
            enableButton(checked)
        }

        enableButton(requireView().checkbox.isChecked)
        setTitle(R.string.services_forms_form3_title)

        // The lambda turns each Gender into the text the spinner shows for it.
        requireView().genderSpinner.adapter = SpinnerAdapter(requireContext(), Gender.values(), R.string.app_gender, { it.localizedName(requireContext()); })

        requireView().genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder entry
                if (position > 0) {
                    requireView().genderCaption.show()
                    requireView().babyGenderInputLayout.isErrorEnabled = false
                    requireView().babyGenderInputLayout.error = null
                    requireView().genderSpinner.background.colorFilter = null
                }
            }
        }

        requireView().buttonSend.setOnClickListener {
            onClickSend()
        }

        // RadioGroup reports -1 when no button is checked, for example after clearCheck, and that
        // value turns the labels orange.
        requireView().memberMCRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            setupRadiogroupTextcolor(isValid = checkedId != -1)
        }

        // The selector gets this fragment as its host, which is why the permission and activity
        // results below are routed to it.
        requireView().fileSelectorLayout.setup(this, FileSelectorLayout.PICKER_TYPE_IMAGES_AND_PDFS, getString(R.string.form_field_birth_certificate), true)

        requireView().checkbox.addClickableLink(getString(R.string.services_forms_form3_checkbox_accept), SpannableString(getString(R.string.services_forms_form3_checkbox_accept_terms))) {
            AppUtils.showPrivacy(requireActivity())
        }
    }


    @SuppressLint("UseRequireInsteadOfGet")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the selector's request code goes to the selector; any other request is handled by
        // the base class.
        if (requestCode == FileSelectorLayout.REQUEST_CODE) {
            requireView().fileSelectorLayout.onRequestPermissionsResult(grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the selector first, whatever its request code, and then to the base
        // class.
        requireView().fileSelectorLayout.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun onClickSend() {
        // && evaluates isValid first, so the field errors appear even when there is no network.
        // The network check runs only when the form is valid.
        if (isValid() && requireContext().isNetworkAvailable()) {
            sendForm()
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun initFields() {

        requireView().fileSelectorLayout.isMandatory = true

        // A field is checked again only while it holds text. A field that is emptied by typing is
        // not marked until the next send.
        mandatoryFields.forEach { field ->
            field.afterTextChanged {
                if ((it?.length ?: 0) > 0) {
                    field.isValid()
                }
            }
        }

        // also returns the user, so the elvis return is taken only when there is no current user.
        // In that case the baby section is not reset.
        User.currentUser()?.also { user ->
            requireView().firstNameEdittext.setText(user.firstname)
            requireView().lastNameEdittext.setText(user.lastname)
            requireView().emailEdittext.setText(user.email)
            requireView().birthdateEdittext.displayDate(user.birthDate)
            requireView().phoneNumberEdittext.setText(user.phoneNumber)
            // In debug builds, more fields get sample values for testing.
            if (UCM.DEBUG) {
                requireView().nationalNumberEditText.setText("123456789")
                requireView().phoneNumberEdittext.setText("019454545")
                requireView().babyFirstNameEdittext.setText("Bébébiere")
                requireView().babyLastNameEdittext.setText("Karmeliet")
                requireView().babyBirthdateEdittext.displayDate(Date())
            }
        } ?: return

        // Clears the baby section and the radio choice. Because the parent fields were set just
        // above, they survive a reset after sending.
        requireView().babyFirstNameEdittext.setText(null)
        requireView().babyLastNameEdittext.setText(null)
        requireView().babyBirthdateEdittext.setText(null)
        requireView().genderSpinner.setSelection(0, false)
        requireView().fileSelectorLayout.clear()
        requireView().memberMCRadioGroup.clearCheck()
        // clearCheck fires the radio listener with -1 once that listener is set, which happens
        // when this runs after a send. That call turns the labels orange, so this line sets them
        // back to the normal colour.
        setupRadiogroupTextcolor(isValid = true)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun enableButton(enable: Boolean) {
        requireView().buttonSend.isEnabled = enable
        // A disabled button is drawn at a quarter of its opacity.
        requireView().buttonSend.alpha = if (enable) 1.0f else 0.25f
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun setupRadiogroupTextcolor(isValid: Boolean) {
        // Orange marks a missing answer. Otherwise the theme's secondary text colour is used.
        val color = if (!isValid) requireContext().colorById(R.color.color_failure_orange) else requireContext().colorFromAttr(android.R.attr.textColorSecondary)
        requireView().memberMcTextview.setTextColor(color)
        requireView().rb_member_mc_yes.setTextColor(color)
        requireView().rb_member_mc_no.setTextColor(color)
    }



    @SuppressLint("UseRequireInsteadOfGet")
    private fun isValid(): Boolean {
        var valid = true

        // The fields are checked bottom to top, so the topmost field is handled last. The infix
        // and evaluates both sides, so each field is checked and shows its error even after an
        // earlier one has failed.
        mandatoryFields.asReversed().forEach { field ->
            valid = valid and field.isValid(R.string.forms_error_fill_all_fields, null, true)
        }

        // A parent membership answer is required. The label colour is updated here as well,
        // because the radio listener fires only on changes.
        valid = valid and (requireView().memberMCRadioGroup.checkedRadioButtonId != -1)
        setupRadiogroupTextcolor(isValid = (requireView().memberMCRadioGroup.checkedRadioButtonId != -1))

        // Position 0 is the placeholder, so any later position counts as a chosen gender.
        val genderSelected: Boolean = requireView().genderSpinner.selectedItemPosition != 0
        valid = valid and genderSelected

        if(!genderSelected) {
            requireView().babyGenderInputLayout.isErrorEnabled = true
            requireView().babyGenderInputLayout.error = getString(R.string.forms_error_fill_all_fields)
            requireView().genderSpinner.background.colorFilter = PorterDuffColorFilter(requireContext().colorById(R.color.color_failure_orange), PorterDuff.Mode.SRC_IN)
        }

        // The file check runs last. If it fails, the scroll to the file selector comes after the
        // field checks.
        val fileValid = requireView().fileSelectorLayout.isValid()
        if(!fileValid) {
            requireView().scrollView.scrollTo(requireView().fileSelectorLayout)
        }

        valid = valid and fileValid

        // One popup sums up the failure, however many checks failed.
        if (!valid) {
            showPopup(R.string.forms_error_contact_form_invalid)
        }
        return valid
    }

    private fun sendForm() {

        // The loading overlay stays until one of the callbacks hides it.
        requireView().loadingLayout.showLoading(R.string.form_sending)

        // The cast of selectedItem and the date values depend on isValid having passed first. A
        // checked no, like any id other than the yes button, is sent as false.
        val form = Form.BabyMCForm(
            parentFirstName = requireView().firstNameEdittext.toText(),
            parentLastName = requireView().lastNameEdittext.toText(),
            parentPhone = requireView().phoneNumberEdittext.toText(),
            parentBirthdate = requireView().birthdateEdittext.date,
            parentEmail = requireView().emailEdittext.toText(),
            ucmFile = requireView().fileSelectorLayout.file,
            parentNationalNumber = requireView().nationalNumberEditText.toText(),
            parentMCMember = requireView().memberMCRadioGroup.checkedRadioButtonId == R.id.rb_member_mc_yes,
            babyFirstname = requireView().babyFirstNameEdittext.toText(),
            babyLastname = requireView().babyLastNameEdittext.toText(),
            babyBirthdate = requireView().babyBirthdateEdittext.date,
            babyGender = requireView().genderSpinner.selectedItem as Gender,
        )

        // Both callbacks switch to the UI thread. If the fragment has no activity any more, or no
        // view once there, nothing runs. Both outcomes reset the form.
        ApiRetriever.sendForm(requireContext(), form,
                ResponseCallback(
                        { _ ->
                            activity?.runOnUiThread {
                                view ?: return@runOnUiThread
                                requireView().loadingLayout.hideLoading()
                                initFields()
                                showPopup(R.string.form3_submit_success_dialog_message)
                            }
                        },
                        { e ->
                            activity?.runOnUiThread {
                                view ?: return@runOnUiThread
                                requireView().loadingLayout.hideLoading()
                                initFields()
                                // An error popup appears only when the callback receives an
                                // exception. With null, only the reset happens.
                                e?.let { showPopup(it.message) }
                            }
                        }
                )
        )
    }
}
