/*
 * Shows and edits the current user's account settings: profile fields, password, professional
 * status, postcode, birthdate, consents, language and light mode. SettingsViewModel loads the user
 * into LiveData. The user observer fills the fields and attaches listeners that write each edit
 * straight back onto that same User object, so saving sends whatever that object holds. Saving
 * validates the form, copies the password fields when a new password was typed and calls the view
 * model; leaving without saving reloads the user from Realm. A language change is signalled by a
 * sticky EventBus event that outlives activity recreation, so the fragment registers in onStart
 * and unregisters in onStop.
 */
package be.cyvarix.ucm.features.account.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.Events
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.errorInParentLayout
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.isEmailAddress
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.onItemSelected
import be.cyvarix.ucm.features.account.ProfessionalStatus
import be.cyvarix.ucm.features.account.ProfessionalStatusAdapter
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.network.Error
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.AppUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_settings.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsFragment : BaseToolbarFragment() {

    private val mViewModel by viewModels<SettingsViewModel>()

    /**
     * Posted sticky just before the activity is recreated, so the new fragment instance receives
     * it as soon as it registers in onStart. Removing it stops the event being delivered again on
     * a later registration.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: LanguageChangedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // Posted to run after layout, when scrollView.height is known.
        scrollView.post {
            scrollView.scrollTo(0, scrollView.height)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observers are tied to the fragment's lifecycle, not the view's, and are registered
        // once per fragment instance.
        mViewModel.userData.observe(this, userObserver)
        mViewModel.userLoader.apiResult.observe(this, apiResultObserve)
        mViewModel.userLoader.loadingState.observe(this, loadingStateObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.main_tab_settings))
        logScreen("Paramètres de compte")

        if (mView != null) {
            return
        }

        mViewModel.loadUser()

        saveButton.setOnClickListener { editProfile() }
        logoutButton.setOnClickListener { askLogout() }

        val locale = Locale(SharedPrefs.language)
        languageButton.text = locale.getDisplayName(locale)
        languageButton.setOnClickListener { showLanguages() }

        // Limiting the picker to today keeps the birthdate out of the future.
        momBirthdateField.setMaxDate(Date())
        // The listener is attached before isChecked is restored. If the stored value differs from
        // the switch's default, restoring it fires the listener, which saves the same value again
        // and posts the event.
        lightModeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            SharedPrefs.lightMode = isChecked
            EventBus.getDefault().postSticky(Events.LightModehangedEvent())
        }
        lightModeSwitch.isChecked = SharedPrefs.lightMode

    }

    //
    // region Getters
    //

    private fun isValid(): Boolean {
        var success: Boolean
        // The password is only checked when either new-password field has text; both empty means
        // the password stays unchanged.
        val dontUpdatePassword = (newPasswordEdittext.length() <= 0) && (confirmPasswordEdittext.length() <= 0)
        // emailExists is set asynchronously by the availability check in onEmailTyped, so a taken
        // address fails validation before any field check runs.
        success = !mViewModel.emailExists
        if (!success) emailEditText.requestFocus()
        else {
            // The && chain stops at the first failing check, so later fields are not validated on
            // that pass.
            success = emailEditText.isValid(R.string.user_account_error_email_invalid, { it.isEmailAddress() })
                    && firstNameEdittext.isValid(R.string.forms_error_fill_all_fields)
                    && lastNameEdittext.isValid(R.string.forms_error_fill_all_fields)
                    && momBirthdateField.isValid()
            if (!dontUpdatePassword) {
                // Order matters: match is checked before length. For example, "abc" in both fields
                // passes the match checks, then fails the four-character minimum. A confirm field
                // filled with new left empty fails the match check, because the new value is
                // empty.
                success = success
                        && newPasswordEdittext.isValid(R.string.user_account_error_passwords_dont_match,
                        { it.isNotEmpty() && (it == confirmPasswordEdittext.text.toString()) })
                        && confirmPasswordEdittext.isValid(R.string.user_account_error_passwords_dont_match,
                        { it.isNotEmpty() && (it == newPasswordEdittext.text.toString()) })
                        && newPasswordEdittext.isValid(R.string.user_account_error_password_too_short,
                        { it.length >= 4 })
                        && confirmPasswordEdittext.isValid(R.string.user_account_error_password_too_short,
                        { it.length >= 4 })
                        && currentPassEditText.isValid(R.string.forms_error_fill_all_fields)
            }
        }
        return success
    }

    private fun onEmailTyped(user: User, emailString: String) {
        // The TextInputLayout is reached through the edit text's grandparent view.
        val emailInputLayout = emailEditText.parent.parent as TextInputLayout
        // Each keystroke clears the previous result, so a stale "exists" flag never blocks an
        // address that the user has since changed.
        mViewModel.emailExists = false
        emailInputLayout.error = null
        emailInputLayout.isErrorEnabled = false

        // user.email follows the field; the user's own stored email and malformed input send no
        // request.
        user.email = emailString
        if (emailString != SharedPrefs.email && emailString.isEmailAddress()) {
            mViewModel.checkEmailAvailability(emailString, ResponseCallback(successCallback = { success ->
                activity?.runOnUiThread {
                    emailEditText.errorInParentLayout(null)
                    // A missing or non-boolean "success" counts as failure. The address is marked
                    // as taken only when an error can also be parsed from the response.
                    if (!((JsonParser.valueFromJson(success, "success") as Boolean?) ?: false)) {
                        val error = Error.fromJSON(success)
                        if (error != null) {
                            emailEditText.errorInParentLayout(error.message)
                            mViewModel.emailExists = true
                        }
                    } else {
                        mViewModel.emailExists = false
                    }
                }
            }))
        }
    }

    private val userObserver = Observer<User?> { user ->
        if (user != null) {
            // Storing the loaded email lets onEmailTyped skip the availability check for the
            // user's own address.
            SharedPrefs.email = user.email
            // The email text is set before its listener is attached at 150, so filling the field
            // does not trigger an availability check.
            emailEditText.setText(user.email)
            firstNameEdittext.setText(user.firstname)
            lastNameEdittext.setText(user.lastname)
            firstNameEdittext.afterTextChanged { user.firstname = it }
            lastNameEdittext.afterTextChanged { user.lastname = it }
            phoneNumberEdittext.afterTextChanged { user.phoneNumber = it }
            emailEditText.afterTextChanged {
                onEmailTyped(user, it)
            }

            val userIsFb = !user.facebookUserId.isNullOrEmpty()
            if (userIsFb) {
                // Facebook users: hide the password fields
                currentPassInputLayout.hide()
                newPasswordInputLayout.hide()
                confirmPasswordInputLayout.hide()
            } else {
                // The password fields are cleared before their listeners are attached, so the
                // clearing does not write empty strings onto the user.
                currentPassEditText.setText("")
                newPasswordEdittext.setText("")
                confirmPasswordEdittext.setText("")
                currentPassEditText.afterTextChanged { user.currentPassword = it }
                newPasswordEdittext.afterTextChanged { user.password = it }
                confirmPasswordEdittext.afterTextChanged { user.passwordConfirmation = it }
            }

            val context = requireContext()
            professionalStatusSpinner.adapter = ProfessionalStatusAdapter(context, R.layout.spinner_item)
            val professionalStatus = user.professionalStatusEnum
            if (professionalStatus != null) {
                // The selection index is the enum's ordinal, so the adapter's items must follow
                // ProfessionalStatus declaration order.
                professionalStatusSpinner.setSelection(professionalStatus.ordinal)
            }
            // The first call comes from the spinner's first layout showing the selection, not from
            // the user, so it leaves the user as loaded.
            var laidOut = false
            professionalStatusSpinner.onItemSelected { status: ProfessionalStatus ->
                if (laidOut) user.professionalStatusEnum = status
                laidOut = true
            }

            postCodeLayout.onPostCodeSet { country, postcode ->
                user.countryCode = country
                user.postCode = postcode
            }

            val birthdate = user.birthDate
            if (birthdate != null) {
                momBirthdateField.displayDate(birthdate)
            }
            momBirthdateField.onDateSet { date ->
                user.birthDate = date
            }

            // This runs after the phone listener is attached, so it also writes the same number
            // back onto user.phoneNumber.
            phoneNumberEdittext.setText(user.phoneNumber)
        }
    }

    private val loadingStateObserver = Observer<Int?> {
        when (it) {
            // Only loading and completed are handled; null and other values leave the loading
            // layout unchanged.
            ObjectsLoader.STATE_LOADING -> loadingLayout.showLoading(R.string.onboarding_terms_progress_creating_account)
            ObjectsLoader.STATE_COMPLETED -> loadingLayout.hideLoading()
        }
    }

    /**
     * Only failures are shown; a successful result changes nothing here.
     */
    private val apiResultObserve = Observer<ApiResult<User>?> { result ->
        if (result != null) {
            if (!result.success) {
                loadingLayout.showError(result.errorMessage)
            }
        }
    }

    // endregion

    //
    // region User actions
    //

    private fun editProfile() {
        // Focus moves to a dummy view first, so no edit field keeps focus when validation starts.
        dummyButtonViewFocus.requestFocus()
        val context = requireContext()
        // Offline, validation is skipped entirely and no field errors appear.
        if (context.isNetworkAvailable() && isValid()) {
            val newPassword = newPasswordEdittext.text.toString()
            // Only the new-password field decides this. Validation has already required it to
            // match confirmation and the current password to be filled.
            val updatePassword = newPasswordEdittext.length() > 0
            if (updatePassword) {
                mViewModel.userData.value?.currentPassword = currentPassEditText.text.toString()
                mViewModel.userData.value?.password = newPassword
            }
            // newPassword is captured before the call, so the completion stores the password that
            // was actually sent. The context is checked again because the fragment may have been
            // detached by the time the request completes.
            mViewModel.editProfile(consentsRecyclerView.consents.remoteConsents()) {
                if (newPassword.isNotEmpty()) {
                    this@SettingsFragment.context?.let { AppUtils.storeCreds(newPassword, it) }
                }
            }
        }
    }

    fun showCancelModifications(onConfirmQuit: () -> Unit) {
        MaterialDialog.Builder(requireContext())
                .content(R.string.user_account_dialog_quit_without_saving_message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive { dialog, which ->
                    mViewModel.userData.value = User.currentUser(mViewModel.mRealm)
                    consentsRecyclerView.loadConsents()
                    onConfirmQuit()
                }
                .build().show()
    }

    private fun askLogout() {
        MaterialDialog.Builder(requireContext())
                .title(R.string.app_logout)
                .content(R.string.user_account_logout_confirm_message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive { dialog, which -> logout() }
                .build().show()
    }

    private fun logout() {
        val context = requireContext()
        AppUtils.logout(context)
    }

    private fun showLanguages() {
        val currentLocale = Locale(SharedPrefs.language)
        val localeFr = Locale.FRENCH
        val localeDe = Locale.GERMAN

        // Any stored language other than "fr" preselects German, index 1.
        val isGerman = SharedPrefs.language != "fr"
        MaterialDialog.Builder(requireContext())
                .title(R.string.user_account_languages_dialog_title)
                .items(localeFr.getDisplayName(localeFr), localeDe.getDisplayName(localeDe))
                .cancelable(false)
                .itemsCallbackSingleChoice(if (isGerman) 1 else 0)
                { dialog, itemView, which, text ->
                    if (which == 0) SharedPrefs.language = "fr" else SharedPrefs.language = "de"

                    // Recreate the activity when the language changed
                    if (currentLocale.language != SharedPrefs.language) {
                        // Stop event bus before recreate
                        EventBus.getDefault().unregister(this)
                        // Posted after unregistering, so this instance does not consume the sticky
                        // event; the recreated fragment receives it.
                        EventBus.getDefault().postSticky(LanguageChangedEvent())

                        this.activity?.recreate()
                    }
                    // Returning true accepts the chosen item.
                    true
                }
                .negativeText(android.R.string.cancel)
                .positiveText(android.R.string.ok)
                .build().show()
    }

    // endregion

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // showLanguages may already have unregistered this fragment before onStop runs; any
        // exception is swallowed so super.onStop still runs.
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
        super.onStop()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_settings
    }

    fun hasEdited(): Boolean {
        // Either unsaved profile changes or edited consents count as an edit.
        return mViewModel.hasEdited() || consentsRecyclerView.consents.remoteConsents().isEdited()
    }

    /**
     * Marker type with no data; only its arrival matters.
     */
    class LanguageChangedEvent

}
