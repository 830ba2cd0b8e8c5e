/*
 * Signs a user in by email and password, by Facebook or by a fingerprint prompt, then opens
 * MainActivity and finishes. onCreate can skip the screen entirely: a stored token plus the logged
 * flag goes straight to MainActivity, and a stored but not logged-in user may be sent to
 * SignupActivity. Otherwise it wires the buttons to LoginViewModel and observes its loader and
 * Facebook LiveData. Those observers set SharedPrefs.logged, may offer fingerprint setup after a
 * credential login, and then call showMainActivity. Facebook only reports back once
 * onActivityResult forwards the result to the view model's callback manager.
 */
package be.cyvarix.ucm.features.account.login

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView

import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Observer

import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.base.BaseActivity
import be.cyvarix.ucm.base.ObjectsLoader
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.showWeb
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.isFromLauncher
import be.cyvarix.ucm.features.account.TokenInfos
import be.cyvarix.ucm.features.account.signup.SignupActivity
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.TrackingHelper
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiResult
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.FingerprintDialog

import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.login.LoginManager
import com.github.ajalt.reprint.core.Reprint

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_login.*

import timber.log.Timber

class LoginActivity : BaseActivity() {

    /**
     * The first login tap only reveals the email and password fields and sets this flag. Later
     * taps submit the credentials.
     */
    private var loginLayoutShown = false

    private val mViewModel by viewModels<LoginViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Lets the layout draw behind the status bar while keeping insets stable.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // The keystore token is put on ApiRetriever before anything else, so later API calls can
        // use it even when the user is not marked as logged.
        val tokenInfos = TokenInfos.fromKeyStore(this)
        if (tokenInfos != null) {
            ApiRetriever.tokenInfos = tokenInfos

            if (SharedPrefs.logged) {
                // Launcher intents pass null, so only extras from other callers reach
                // MainActivity. The return stops the observers and listeners below from being set
                // up for an activity that is already finishing.
                showMainActivity(if (intent.isFromLauncher()) null else intent.extras)
                return
            }
        }

        // The observers are bound to this activity's lifecycle, so results are delivered only
        // while it is started.
        mViewModel.userLoader.apiResult.observe(this, loginResultObserver)
        mViewModel.userLoader.loadingState.observe(this, loadingStateObserver)
        mViewModel.facebookResult.observe(this, facebookLoginObserver)
        mViewModel.setupFacebook()

        login_button.setOnClickListener(onClickLogin)
        // Done on the keyboard acts like the login button. A null view is passed because
        // onClickLogin never reads it. Returning true consumes the action.
        password_edittext.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickLogin.onClick(null)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        signupButton.setOnClickListener(onClickSignup)
        pass_forgot_button.setOnClickListener(onClickPassForgot)
        facebookLoginButton.setOnClickListener(onClickFacebookLogin)

        pass_forgot_button.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // Pre-fills the last email saved by onClickLogin.
        SharedPrefs.email?.let {
            login_edittext.setText(it)
        }

        val user = User.currentUser(mViewModel.realm)
        // A Realm user that is not logged in, or has no token, gets sent to SignupActivity. This
        // happens only if it has an email and either a stored password or a Facebook id.
        if (user != null && (!SharedPrefs.logged || SharedPrefs.token == null)) {
            if (user.email != null && (user.getPassword(this) != null || user.facebookUserId != null)) {
                startActivity(Intent(this, SignupActivity::class.java))
                finish()
                return
            }
        }

        // Fingerprint login is offered automatically unless the caller set EXTRA_FROM_LOGOUT to
        // true.
        if (SharedPrefs.useFingerprint && AppUtils.isFingerPrintSetup(this) && !intent.getBooleanExtra(EXTRA_FROM_LOGOUT, false))
            this.showFingerPrintDialog(FingerprintDialog.STATE_LOGIN)
    }

    override fun onResume() {
        super.onResume()
        logScreen("Login")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Adds FLAG_ACTIVITY_CLEAR_TOP to the returned intent's flags before the Facebook callback
        // manager sees it. A null intent is passed on as null.
        mViewModel.facebookCallBackManager.onActivityResult(requestCode, resultCode, data?.apply { flags += Intent.FLAG_ACTIVITY_CLEAR_TOP })
    }

    private val onClickLogin = View.OnClickListener {
        if (!loginLayoutShown) {
            showLoginLayout()

        } else {
            hideKeyboard()
            // The email is saved before the request runs, so it is pre-filled next time even if
            // this login fails.
            SharedPrefs.email = login_edittext.text.toString()
            mViewModel.loginWithCredentials(login_edittext.text.toString(), password_edittext.text.toString())
        }
    }

    private val onClickSignup = View.OnClickListener { startActivity(Intent(this, SignupActivity::class.java)) }

    private val onClickFacebookLogin = View.OnClickListener {
        if(isNetworkAvailable()) {
            // Asks Facebook for the profile and email permissions. Offline taps do nothing. The
            // answer arrives through onActivityResult and then facebookResult.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
            loadingLayout.showLoading(R.string.com_facebook_loading)
        }
    }

    private val onClickPassForgot = View.OnClickListener {
        // The server's password-reset page opens in a Custom Tab. Any exception while building or
        // launching it falls back to showWeb with the same URL.
        val url = AppConstants.SERVER_URL + "/users/password/new?"
        try {
            CustomTabsIntent.Builder()
                    .setToolbarColor(colorById(R.color.colorPrimary))
                    .setUrlBarHidingEnabled(true)
                    .setShowTitle(true)
                    .build()
                    .apply { launchUrl(this@LoginActivity, Uri.parse(url)) }
        } catch (e: Exception) {
            showWeb(url)
        }
    }

    private val loginResultObserver = Observer<ApiResult<User>> {
        it?.let {
            // Success needs both the success flag and at least one user in data; anything else
            // shows the result's error message.
            if (it.success && it.data?.isNotEmpty() == true) {
                SharedPrefs.logged = true

                // Example: a credential login on M or later shows the setup dialog and returns
                // here. The dialog's fingerprint login sets LOGIN_MODE_FINGERPRINT, so when this
                // observer runs again askFingerPrint returns false and showMainActivity is
                // reached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && it.data?.get(0)?.facebookUserId == null)
                    if (askFingerPrint())
                        return@Observer

                showMainActivity()
            } else
                loadingLayout.showError(it.errorMessage)
        }
    }

    /**
     * Only the loading state is handled here; loadingLayout is updated for other states by the
     * result observers.
     */
    private val loadingStateObserver = Observer<Int> {
        it?.let {
            if (it == ObjectsLoader.STATE_LOADING)
                loadingLayout.showLoading(R.string.login_loading_textview)
        }
    }

    /**
     * A null result just hides the loading view. Otherwise the Facebook data is copied into a
     * User, so a 401 from the server can open SignupActivity pre-filled with it.
     */
    private val facebookLoginObserver = Observer<LoginViewModel.FacebookResult> {
        it?.let {
            val userSignUp = User()
            userSignUp.facebookUserId = it.userId
            userSignUp.email = it.email
            userSignUp.firstname = it.firstName
            userSignUp.lastname = it.lastname
            userSignUp.facebookToken = it.token

            loadingLayout.showLoading(R.string.com_facebook_loading)
            mViewModel.loginWithFacebook(it, ResponseCallback({
                mViewModel.createUserFromResponse(it)
                SharedPrefs.logged = true
                showMainActivity()
            }, { e ->
                if (e?.code == 401) {
                    val intent = Intent(this@LoginActivity, SignupActivity::class.java)
                    intent.putExtra("extra_signup-infos", userSignUp)
                    startActivity(intent)
                }

                // The error path posts hideLoading to the UI thread.
                runOnUiThread { loadingLayout.hideLoading() }
            }))
        } ?: loadingLayout.hideLoading()
    }

    private fun showLoginLayout() {
        loginLayout.show()
        passwordLayout.show()
        pass_forgot_button.show()

        // The 300 ms delay lets the newly shown fields lay out before scrolling to the bottom.
        scrollView.postDelayed({ scrollView.fullScroll(ScrollView.FOCUS_DOWN) }, 300)
        loginLayoutShown = true
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun showFingerPrintDialog(state: String) {
        // On a successful scan, the view model's password is stored with storeCreds when both its
        // email and password are set. Then a fingerprint login starts.
        val fingerPrintDialog = FingerprintDialog(MaterialDialog.Builder(this), state, {
            if (mViewModel.email != null && mViewModel.password != null)
                AppUtils.storeCreds(mViewModel.password, this)

            loginWithFingerprint()
        })

        fingerPrintDialog.state = state
        // Cancelling skips showMainActivity and opens MainActivity directly, but only when a token
        // exists in ApiRetriever or the keystore and the user is already marked as logged.
        fingerPrintDialog.setOnCancelListener {
            try {
                fingerPrintDialog.dismiss()

            } catch (e: Exception) {
            }

            val tokenInfos = ApiRetriever.tokenInfos ?: TokenInfos.fromKeyStore(this)
            if (tokenInfos != null && SharedPrefs.logged) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        try {
            fingerPrintDialog.show()

        } catch (e: Exception) {
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun loginWithFingerprint() {
        // This mode makes askFingerPrint return false when the login result comes back, so the
        // setup dialog is not shown a second time.
        mViewModel.loginMode = LoginViewModel.LOGIN_MODE_FINGERPRINT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val email = SharedPrefs.email
            val password = AppUtils.getCreds(this)

            if (password == null)
                Timber.e("PASSWORD IS NULL !!!! THREAD POUR L'INSERER PAS ENCORE FINI ?? ")
            // Both the saved email and the stored password are needed; without either, no request
            // is made.
            if (email != null && password != null)
                mViewModel.login(email, password)
        }
    }

    /**
     * Returns true only when the setup dialog was shown. A credential login with both fields
     * filled still stores the typed password even when no dialog follows.
     */
    private fun askFingerPrint(): Boolean {
        if (mViewModel.loginMode == LoginViewModel.LOGIN_MODE_CREDENTIALS &&
                password_edittext.length() > 0 && login_edittext.length() > 0) {
            AppUtils.storeCreds(password_edittext.text.toString(), this)

            if (SharedPrefs.firstTimeFingerprint && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                showFingerPrintDialog(FingerprintDialog.STATE_SETUP)
                return true
            }
        }

        return false
    }

    /**
     * Any given extras replace all of the intent's extras. finish removes this screen, so Back
     * from MainActivity does not return to it.
     */
    fun showMainActivity(extras: Bundle? = null) {
        TrackingHelper.trackLogin()

        Intent(this, MainActivity::class.java).apply {
            extras?.let {
                replaceExtras(it)
            }

            startActivity(this)
            finish()
        }
    }

    companion object {

        /**
         * Intent extra read in onCreate; when true, the automatic fingerprint prompt is
         * suppressed.
         */
        const val EXTRA_FROM_LOGOUT = "from-logout"
    }
}
