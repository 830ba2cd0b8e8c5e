/*
 * Collects sign-up details, checks them locally and against the server's email-availability call,
 * saves the user to Realm and then opens onboarding. onCreate fills the form from an intent extra,
 * the current user in Realm or a blank User, and may go straight to onboarding or the main screen.
 * Each email edit that forms an email address starts an availability check. Its callback sets
 * emailExists and emailExistsError on the UI thread, and isValid reads them later. The Realm
 * instance opened with the activity is used by onCreate and createAccount and closed in onDestroy.
 */
package be.cyvarix.ucm.features.account.signup

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.errorInParentLayout
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.isEmailAddress
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.features.account.onboarding.OnboardingActivity
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.AppUtils
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_signup.*

class SignupActivity : AppCompatActivity() {
    val mViewModel: SignupViewModel by viewModels()
    // Opened when the activity is constructed and kept open until onDestroy closes it.
    val mRealm = Realm.getDefaultInstance()

    lateinit var user: User
    // Reset to false on every email edit and set to true only when the server returns an error, so
    // an earlier "taken" result does not block a changed address.
    var emailExists = false
    var emailExistsError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // The intent extra wins, then the current user from Realm, then an empty User, so user is
        // set before the field setup below reads it.
        user = intent.getParcelableExtra("extra_signup-infos") ?: User.currentUser(mRealm) ?: User()
        supportActionBar?.title = getString(R.string.signup_account_creation)
        logScreen("Création de compte")

        createAccountButton.setOnClickListener { createAccount() }

        emailEdittext.afterTextChanged { value ->
            emailExists = false
            // Text that is not an email address makes no network call, and emailExists stays
            // false.
            if (value.isEmailAddress()) {
                mViewModel.checkEmailAvailability(value, ResponseCallback(successCallback = { json ->
                    runOnUiThread {
                        emailEdittext.errorInParentLayout(null) // cancels existing error if any
                        // A missing or non-true "success" value counts as failure, but the address
                        // is marked taken only when an Error can be parsed from the JSON;
                        // otherwise the flags keep the false value set on edit.
                        val success = JsonParser.valueFromJson(json, "success") as Boolean?
                        if (success != true) {
                            val potentialError =
                                be.cyvarix.ucm.network.Error.fromJSON(json)
                            if (potentialError != null) {
                                emailEdittext.errorInParentLayout(potentialError.message)
                                emailExists = true
                                emailExistsError = potentialError.message
                            }
                        } else {
                            emailExists = false
                            emailExistsError = null
                        }
                    }
                }))
            }
        }


        emailEdittext.setText(user.email ?: "")
        firstNameEdittext.setText(user.firstname ?: "")
        lastNameEdittext.setText(user.lastname ?: "")
        phoneNumberEdittext.setText(user.phoneNumber ?: "")

        // Opens onboarding when an email and a stored password exist but no token is saved; with a
        // token, the main screen is opened instead.
        if (SharedPrefs.token == null && user.email.isNullOrEmpty().not() && user.getPassword(this) != null) {
            showOnboarding()
        } else if (SharedPrefs.token != null) {
            startActivity(Intent(this, MainActivity::class.java))
        }

        if (UCM.DEBUG && user.facebookUserId == null) {
            emailEdittext.setText("jane.doe@mail.example")
            lastNameEdittext.setText("Doe")
            firstNameEdittext.setText("Jane")
            passwordEdittext.setText("testtest")
            passwordConfirmEdittext.setText("testtest")
            phoneNumberEdittext.setText("0400000000")
        }

        // Password fields are hidden for users with a Facebook id, which matches isValid skipping
        // the password checks for them.
        if (user.facebookUserId != null) {
            passwordLayout.hide()
            passwordConfirmLayout.hide()
        }

    }

    private fun isValid(): Boolean {
        val isNotFacebookLogin = user.facebookUserId == null

        // The && chain short-circuits, so only the first failing field shows its error. A taken
        // email makes valid false without showing an error here, so the block below puts the
        // stored server message back.
        var valid = emailEdittext.isValid(R.string.user_account_error_email_invalid,{ v -> v.isEmailAddress() })
            && emailExists.not()
            && lastNameEdittext.isValid(R.string.forms_error_fill_all_fields)
            && firstNameEdittext.isValid(R.string.forms_error_fill_all_fields)

        if (emailExists) {
            if (emailExistsError.isNullOrEmpty().not()) {
                emailEdittext.errorInParentLayout(emailExistsError)
            }
        }

        // Both fields must be filled, each must equal the other, and the password must have at
        // least 4 characters; "abc"/"abc" passes the match check but fails on length.
        if (valid && isNotFacebookLogin) {
            valid = passwordEdittext.isValid(R.string.forms_error_fill_all_fields) &&
                passwordConfirmEdittext.isValid(R.string.forms_error_fill_all_fields) &&
                passwordConfirmEdittext.isValid(
                    R.string.user_account_error_passwords_dont_match,
                    { v -> v.isNotEmpty() && v == passwordEdittext.text.toString() }
                ) &&
                passwordEdittext.isValid(
                    R.string.user_account_error_passwords_dont_match,
                    { v -> v.isNotEmpty() && v == passwordConfirmEdittext.text.toString() }
                ) &&
                passwordEdittext.isValid(
                    R.string.user_account_error_password_too_short,
                    { v -> v.length >= 4}
                )
        }

        return valid
    }

    private fun showOnboarding() {
        val intent = Intent(this, OnboardingActivity::class.java)
        intent.putExtra(OnboardingActivity.EXTRA_SIGNUP_INFOS, user)
        startActivity(intent)
    }

    private fun createAccount() {
        if (isValid()) {
            hideKeyboard()
            // Form values are copied into user only after validation passes.
            user.apply {
                email = emailEdittext.toText()
                firstname = firstNameEdittext.toText()
                lastname = lastNameEdittext.toText()
                password = passwordEdittext.toText()
                passwordConfirmation = passwordConfirmEdittext.toText()
                phoneNumber = phoneNumberEdittext.toText()
            }
            AppUtils.storeCreds(user.password, this)
            // executeTransaction runs synchronously, so the user is stored before showOnboarding
            // passes it on.
            mRealm.executeTransaction {
                // we start the onboarding procedure after the transaction success
                mRealm.insertOrUpdate(user)
            }
            showOnboarding()
        }
    }

    override fun onDestroy() {
        mRealm.close()
        hideKeyboard()
        super.onDestroy()
    }

    override fun onNavigateUp(): Boolean {
        // The keyboard is hidden only when the up navigation actually took place.
        val ok = super.onNavigateUp()
        if (ok) hideKeyboard()
        return ok
    }

    override fun onSupportNavigateUp(): Boolean {
        // Same rule as onNavigateUp, for the support action bar's up button.
        val ok = super.onSupportNavigateUp()
        if (ok) hideKeyboard()
        return ok
    }
}
