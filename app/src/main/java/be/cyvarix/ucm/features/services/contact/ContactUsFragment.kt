/*
 * Shows a contact form, prefills it from the current user stored in Realm and sends it through
 * ApiRetriever. onViewCreated fills the fields and wires the send button; a click validates every
 * mandatory field plus the post code, builds a ContactForm from the views and posts it. The result
 * callbacks switch to the UI thread to show a popup, and a success refills the form.
 */
package be.cyvarix.ucm.features.services.contact

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.showPopup
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.KeyboardOverlapFixer
import be.cyvarix.ucm.views.PostCodeLayout
import com.google.android.material.textfield.TextInputEditText
import io.realm.Realm

class ContactUsFragment : BaseFragment() {

    /**
     * Built with view!! on each read, so it holds the fields of the current view and must be read
     * only while the view exists; initFields from onViewCreated is the first reader.
     */
    private val mandatoryFields get() =
        listOf<TextInputEditText>(
            view!!.findViewById(R.id.objectEditText),
            view!!.findViewById(R.id.firstNameEdittext),
            view!!.findViewById(R.id.lastNameEdittext),
            view!!.findViewById(R.id.emailEditText),
            view!!.findViewById(R.id.phoneEditText),
            view!!.findViewById(R.id.messageEditText)
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Yields null when no container is passed, so no view is created in that case.
        return container?.inflate(R.layout.fragment_services_contact_us)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields()
        requireView().findViewById<Button>(R.id.sendButton).setOnClickListener(onClickSend)
        // The observer is bound to the fragment lifecycle and receives the message field and a 200
        // dp value.
        lifecycle.addObserver(KeyboardOverlapFixer(requireActivity(), requireView().findViewById(R.id.messageEditText), 200.dp))
    }

    private fun isValid(): Boolean {
        // The infix and on Boolean does not short-circuit, so every field's isValid and the post
        // code check still run after an earlier failure, and each can show its own error; with the
        // first field empty, the other five and the post code are still checked.
        val valid = mandatoryFields.fold(true) { isValid, editText -> isValid.and(editText.isValid(R.string.forms_error_fill_all_fields)) } and
                requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).checkValidity()
        if (!valid) showPopup(R.string.forms_error_contact_form_invalid)
        return valid
    }

    private val onClickSend = View.OnClickListener {
        // An invalid form has already shown its popup in isValid, so nothing is sent.
        if (!isValid()) return@OnClickListener

        var contactForm = ContactForm(
            subject = requireView().findViewById<TextInputEditText>(R.id.objectEditText).toText(),
            firstname = requireView().findViewById<TextInputEditText>(R.id.firstNameEdittext).toText(),
            lastname = requireView().findViewById<TextInputEditText>(R.id.lastNameEdittext).toText(),
            countryCode = requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).selectedCountryCode,
            zipcode = requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).findViewById<EditText>(R.id.postCodeEdittext).toText(),
            email = requireView().findViewById<TextInputEditText>(R.id.emailEditText).toText(),
            phoneNumber = requireView().findViewById<TextInputEditText>(R.id.phoneEditText).toText(),
            message = requireView().findViewById<TextInputEditText>(R.id.messageEditText).toText()
        )

        ApiRetriever.sendContactForm(contactForm, ResponseCallback(
            {
                // Both callbacks reach the UI through activity?.runOnUiThread, so nothing is shown
                // if the fragment has no activity by then.
                activity?.runOnUiThread {
                    showPopup(R.string.contact_us_message_sent)
                    // A successful send clears object and message and refills the other fields
                    // from the current user; a view made later is filled when it is created.
                    if (view != null) initFields()
                }
            },
            { error ->
                error?.let {
                    activity?.runOnUiThread {
                        showPopup(it.message)
                    }
                }
            })
        )
    }

    private fun initFields() {
        // Each mandatory field gets a text watcher here.
        mandatoryFields.forEach { editText ->
            editText.afterTextChanged {
                // The field is checked again once it has text; an empty field waits for the send
                // check.
                if (it.isNotEmpty()) editText.isValid()
            }
        }

        /**
         * Use the current user data to prefill form fields
         */
        Realm.getDefaultInstance().use {
            val currentUser = User.currentUser(it)
            // With no current user, no field is set, so a successful send leaves the subject and
            // message as typed.
            currentUser?.let {
                requireView().findViewById<TextInputEditText>(R.id.firstNameEdittext).setText(it.firstname)
                requireView().findViewById<TextInputEditText>(R.id.lastNameEdittext).setText(it.lastname)
                requireView().findViewById<PostCodeLayout>(R.id.postCodeLayout).apply {
                    // Inside let, it is the user and hides the Realm; a missing country code falls
                    // back to "BE" and a missing post code to an empty string.
                    selectedCountryCode = currentUser.countryCode ?: "BE"
                    postCode = currentUser.postCode ?: ""
                }
                requireView().findViewById<TextInputEditText>(R.id.emailEditText).setText(it.email)
                requireView().findViewById<TextInputEditText>(R.id.messageEditText).setText("")
                requireView().findViewById<TextInputEditText>(R.id.phoneEditText).setText(it.phoneNumber)
                requireView().findViewById<TextInputEditText>(R.id.objectEditText).setText("")
            }
        }
    }
}
