/*
 * Drives the app from its launcher through the log-in flows, with Robolectric standing in for the
 * device. Each test builds a fresh AppDriver, and start() relaunches the app, while the shared
 * AppDriver.backend.state keeps users between drivers. Tests seed users straight into that state
 * under its lock, then click, type and wait with until for the expected activity or message.
 * Facebook and fingerprint behaviour are steered through static fields on LoginManager and
 * Reprint, which reset() clears after every test. Server messages are compared in French, taken
 * from the backend's own message table.
 */
package be.cyvarix.ucm.features.account

import android.content.Intent
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.backend.User
import be.cyvarix.ucm.features.account.login.LoginActivity
import be.cyvarix.ucm.features.account.signup.SignupActivity
import be.cyvarix.ucm.features.main.MainActivity
import com.facebook.login.LoginManager
import com.github.ajalt.reprint.core.Reprint
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1-J5 from the app's start: the launcher, password and Facebook log-in, forgotten password, fingerprint. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Runs after every test, pass or fail. The fields it clears are static, so without it a fake
     * Facebook account or a present sensor would carry into the next test in the same process.
     */
    @After
    fun reset() {
        LoginManager.account = null
        Reprint.hardwarePresent = false
        Reprint.fingerprintEnrolled = false
        Reprint.nextScanRecognized = null
    }

    /**
     * Looks up the text the backend itself sends for a key, in French, so assertions don't depend
     * on a copy of the wording.
     */
    private fun message(key: String) = AppDriver.backend.state.message(key, "fr")

    /**
     * Makes the fake sensor present and enrolled. The recognized flag sets the outcome of the next
     * scan: true matches and false is refused. Null is the value reset() leaves.
     */
    private fun sensor(recognized: Boolean?) {
        Reprint.hardwarePresent = true
        Reprint.fingerprintEnrolled = true
        Reprint.nextScanRecognized = recognized
    }

    /**
     * Logs out through the Settings tab and confirms in the dialog, returning the same driver so
     * the caller can go on from the log-in screen.
     */
    private fun logout(driver: AppDriver) = driver.click("menu_settings").click("logoutButton").click("md_buttonDefaultPositive")

    @Test
    fun startOpensLoginThenTheStoredSession() {
        // With no session the launcher lands on LoginActivity. After signIn, a second driver's
        // start goes straight to MainActivity, which shows that the session survives a relaunch.
        val driver = AppDriver().start()
        assertTrue(driver.activity is LoginActivity)
        driver.signIn()
        assertTrue(AppDriver().start().activity is MainActivity)
    }

    @Test
    fun passwordLoginShowsTheServersErrorsThenLogsIn() {
        val state = AppDriver.backend.state
        // The user is inserted while holding the state's lock, as every test here does before
        // touching the user map.
        synchronized(state) { User(state.newId(), "j2@example.be", "secret1").also { state.users[it.id] = it } }
        // The first click opens the form and the second submits it empty. until waits for the
        // server's bad_credentials text to appear.
        val driver = AppDriver().start().click("login_button").click("login_button").until { shows(message("bad_credentials")) }
        assertTrue("empty fields refused", driver.shows(message("bad_credentials")))
        // There is no until here because the same message is already on screen from the empty try,
        // so the click's extra 1500 is what lets the wrong-password answer come back before the
        // check.
        driver.type("login_edittext", "j2@example.be").type("password_edittext", "wrong").click("login_button", 1500)
        assertTrue(driver.activity is LoginActivity && driver.shows(message("bad_credentials")))
        driver.type("password_edittext", "secret1").click("login_button").until { activity is MainActivity }
        assertTrue(driver.activity is MainActivity)
    }

    @Test
    fun facebookSignsUpAnUnknownAccountAndLogsInAKnownOne() {
        // This email is unknown to the backend, so the app routes to SignupActivity with email and
        // names prefilled and no password field.
        LoginManager.account = LoginManager.Account("fb-token-2", "fb2",
            JSONObject().put("email", "fb2@example.be").put("first_name", "Eva").put("last_name", "Jacobs"))
        val driver = AppDriver().start().click("facebookLoginButton").until { activity is SignupActivity }
        assertTrue(driver.activity is SignupActivity)
        assertTrue(driver.shows("emailEdittext: fb2@example.be") && driver.shows("Eva") && driver.shows("Jacobs"))
        assertFalse(driver.shows("passwordEdittext"))

        val state = AppDriver.backend.state
        // A known user with a null password and this Facebook token; logging in with the same
        // token goes straight to MainActivity.
        synchronized(state) { User(state.newId(), "fb1@example.be", null).also { it.facebookToken = "fb-token-1"; state.users[it.id] = it } }
        LoginManager.account = LoginManager.Account("fb-token-1", "fb1", JSONObject().put("email", "fb1@example.be"))
        assertTrue(AppDriver().start().click("facebookLoginButton").until { activity is MainActivity }.activity is MainActivity)
    }

    @Test
    fun forgottenPasswordOpensTheServersPage() {
        // The forgotten-password button sends an intent out of the app instead of opening a
        // screen. single() fails unless exactly one intent went out.
        val driver = AppDriver().start().click("login_button").click("pass_forgot_button")
        val intent = driver.outside.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected URL is matched exactly, including its trailing question mark.
        assertEquals(AppConstants.SERVER_URL + "/users/password/new?", intent.dataString)
    }

    @Test
    fun fingerprintOfferedAfterAPasswordLoginThenLogsIn() {
        // With scans succeeding, a password sign-in, a logout and a new start end on MainActivity
        // with nothing typed, so fingerprint log-in stayed enabled after the logout.
        sensor(recognized = true)
        val driver = logout(AppDriver().signIn())
        assertTrue(driver.activity is LoginActivity)
        val byFinger = AppDriver().start().until { activity is MainActivity }
        assertTrue(byFinger.activity is MainActivity)

        sensor(recognized = false)
        // let drops the logged-out driver and starts a new one, which waits for the refusal text.
        val again = logout(byFinger).let { AppDriver().start() }.until { shows("Fingerprint not recognized") }
        assertTrue(again.activity is LoginActivity)
        assertTrue(again.shows("Fingerprint not recognized"))
        // The neutral button closes the refusal dialog and leaves the log-in screen in place.
        again.click("md_buttonDefaultNeutral")
        assertTrue(again.activity is LoginActivity)
    }

    @Test
    fun refusedFingerprintIsNotOfferedAgain() {
        sensor(recognized = null)
        val state = AppDriver.backend.state
        synchronized(state) { User(state.newId(), "j5@example.be", "secret1").also { state.users[it.id] = it } }
        // Recognises the fingerprint setup offer by its text from the app's resources.
        val offer = { d: AppDriver -> d.shows(d.app.getString(R.string.fingerprint_dialog_setup_message)) }
        val driver = AppDriver().start().click("login_button").type("login_edittext", "j5@example.be")
            .type("password_edittext", "secret1").click("login_button").until { offer(this) }
        assertTrue(driver.activity is LoginActivity && offer(driver))
        // Declining the offer still finishes the log-in.
        driver.click("md_buttonDefaultNegative")
        assertTrue(driver.activity is MainActivity)
        // A match is queued only after the dialog closed. settle runs any pending work, and
        // useFingerprint staying false shows that the closed dialog's scan did not go on to enable
        // fingerprint log-in.
        Reprint.nextScanRecognized = true
        driver.settle()
        assertFalse("the closed dialog's scan was stopped", SharedPrefs.useFingerprint)
        // Only the password is typed, and the log-in that follows succeeds. No fingerprint log-in
        // takes over the new start.
        logout(driver).click("login_button").type("password_edittext", "secret1").click("login_button")
        assertTrue(driver.until { activity is MainActivity }.activity is MainActivity)
    }
}
