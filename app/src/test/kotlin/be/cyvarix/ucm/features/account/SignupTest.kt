/*
 * Walks the sign-up and onboarding screens end to end with Robolectric. signupForm fills every
 * sign-up field validly and onboard fills onboarding's pages; each test then checks which error a
 * field shows or what the backend state holds. Errors are read from the TextInputLayout two
 * parents above each edit text. Expected texts come from the app's string resources or the
 * backend's French messages. Backend users are inserted under the state's lock just before the
 * step that should meet them. Several tests start a second AppDriver to see what a relaunch
 * resumes.
 */
package be.cyvarix.ucm.features.account

import android.net.ConnectivityManager
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.backend.User
import be.cyvarix.ucm.features.account.login.LoginActivity
import be.cyvarix.ucm.features.account.onboarding.OnboardingActivity
import be.cyvarix.ucm.features.account.signup.SignupActivity
import be.cyvarix.ucm.features.main.MainActivity
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

/** J6-J7 from the app's start: sign-up, onboarding, the account created; then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SignupTest {

    /**
     * Formats today moved by a number of weeks in the dd/MM/yyyy pattern the date fields take. For
     * example, inWeeks(20) is twenty weeks ahead, a future birth date, and inWeeks(-10) is ten
     * weeks back.
     */
    private fun inWeeks(weeks: Int) = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.WEEK_OF_YEAR, weeks) }.time)

    /**
     * The edit text sits two parents below its TextInputLayout, where the error is set. Null means
     * the field shows no error.
     */
    private fun AppDriver.error(id: String) = ((find(id).parent.parent as TextInputLayout).error)?.toString()

    private fun AppDriver.string(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Adds a user with password secret1 under the state's lock and returns it.
     */
    private fun backendUser(email: String) = AppDriver.backend.state.let { state ->
        synchronized(state) { User(state.newId(), email, "secret1").also { state.users[it.id] = it } }
    }

    /** The sign-up screen with every field valid. */
    private fun signupForm(email: String) = AppDriver().start().click("signupButton")
        .type("emailEdittext", email).type("firstNameEdittext", "Lies").type("lastNameEdittext", "Claes")
        .type("passwordEdittext", "secret1").type("passwordConfirmEdittext", "secret1")

    /** Onboarding's pages filled the plainest valid way, up to the terms accepted. */
    private fun onboard(driver: AppDriver) = driver
        .type("estimatedChildBirthField", inWeeks(20)).click("buttonNext")
        .type("postCodeEdittext", "1000").type("momBirthdateField", "01/02/1990").click("buttonNext")
        .click("consentSwitch")

    @Test
    fun signupChecksTheEmailThenOpensOnboarding() {
        backendUser("taken@example.be")
        // until waits for the email check to put email_taken under the field before the create
        // click. That click must then leave the screen on SignupActivity.
        val driver = signupForm("taken@example.be").until { error("emailEdittext") != null }.click("createAccountButton")
        assertTrue(driver.activity is SignupActivity)
        assertEquals(AppDriver.backend.state.message("email_taken", "fr"), driver.error("emailEdittext"))
        // A free address passes, and create opens onboarding.
        driver.type("emailEdittext", "j6@example.be").click("createAccountButton")
        assertTrue(driver.activity is OnboardingActivity)
    }

    @Test
    fun onboardingCreatesTheAccountAndLogsIn() {
        // validateButton submits onboarding. The test waits for MainActivity and its welcome
        // dialog.
        val driver = onboard(signupForm("j7@example.be").click("createAccountButton")).click("validateButton")
            .until { activity is MainActivity }
        assertTrue(driver.activity is MainActivity)
        assertTrue(driver.shows(driver.string(R.string.welcome_dialog_message)))
        val state = AppDriver.backend.state
        val user = state.userByEmail("j7@example.be")!!
        // The postcode and mother's birthdate typed in onboard are stored on the user, with
        // 01/02/1990 read as day/month/year.
        assertEquals("1000" to LocalDate.of(1990, 2, 1), user.zipcode to user.birthdate)
        assertEquals(1, state.pregnanciesOf(user).size)
        // A single consentSwitch click in onboard leaves every opt-in stored as accepted.
        assertTrue(user.optIns.isNotEmpty() && user.optIns.values.all { it })
    }

    @Test
    fun anUnfinishedSignupResumesUntilOnboardingIsClosed() {
        // The sign-up is left on onboarding, and a new start resumes there.
        signupForm("closed@example.be").click("createAccountButton")
        val driver = AppDriver().start()
        assertTrue("resumed", driver.activity is OnboardingActivity)
        // The toolbar's up button has no id of its own, so it is found as the bar's first
        // ImageButton child and clicked to close onboarding.
        val bar = driver.activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)!!
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        driver.settle()
        assertTrue(driver.activity is LoginActivity)
        // Closing onboarding leaves no account on the server and forgets the pending sign-up, so
        // the next start opens log-in.
        assertNull(AppDriver.backend.state.userByEmail("closed@example.be"))
        assertTrue("no sign-up to resume", AppDriver().start().activity is LoginActivity)
    }

    @Test
    fun facebookSignupCreatesAFacebookAccount() {
        LoginManager.account = LoginManager.Account("fb-token-7", "fb7", JSONObject().put("email", "fb7@example.be")
            .put("first_name", "Eva").put("last_name", "Jacobs"))
        // This class has no @After, so the fake Facebook account is cleared in finally even when
        // an assertion fails.
        try {
            val driver = AppDriver().start().click("facebookLoginButton").until { activity is SignupActivity }
                .click("createAccountButton")
            onboard(driver).click("validateButton").until { activity is MainActivity }
            assertTrue(driver.activity is MainActivity)
            // The account is created with the token of the Facebook log-in it started from.
            assertEquals("fb-token-7", AppDriver.backend.state.userByEmail("fb7@example.be")!!.facebookToken)
        } finally {
            LoginManager.account = null
        }
    }

    @Test
    fun signupFieldRules() {
        // Errors come one field at a time, in the order the checks run: email, last name,
        // password, confirmation, then length. Each step fixes the field before, to reach the next
        // check.
        val driver = AppDriver().start().click("signupButton").click("createAccountButton")
        assertEquals(driver.string(R.string.user_account_error_email_invalid), driver.error("emailEdittext"))
        val fill = driver.string(R.string.forms_error_fill_all_fields)
        driver.type("emailEdittext", "rules@example.be").click("createAccountButton")
        assertEquals(fill, driver.error("lastNameEdittext"))
        driver.type("lastNameEdittext", "Claes").type("firstNameEdittext", "Lies").click("createAccountButton")
        assertEquals(fill, driver.error("passwordEdittext"))
        driver.type("passwordEdittext", "secret1").type("passwordConfirmEdittext", "secret2").click("createAccountButton")
        assertEquals(driver.string(R.string.user_account_error_passwords_dont_match), driver.error("passwordConfirmEdittext"))
        // Three characters match each other but fail the minimum length.
        driver.type("passwordEdittext", "abc").type("passwordConfirmEdittext", "abc").click("createAccountButton")
        assertEquals(driver.string(R.string.user_account_error_password_too_short), driver.error("passwordEdittext"))
        assertTrue(driver.activity is SignupActivity)
    }

    @Test
    fun onboardingPageRules() {
        val driver = signupForm("pages@example.be").click("createAccountButton")
        // An emptied children count and no presumed birth date both block the first page.
        driver.type("childrenNumberEdittext", "").click("buttonNext")
        assertEquals(driver.string(R.string.onboarding_children_number_error), driver.error("childrenNumberEdittext"))
        assertTrue(driver.shows(driver.string(R.string.presumedbirth_error)))
        driver.type("childrenNumberEdittext", "2").type("lastPeriodsField", inWeeks(-10))
        // Last periods ten weeks back put the presumed birth forty weeks after them, so thirty
        // weeks from today, which inWeeks(30) formats to look for.
        assertTrue("birth 40 weeks after the last periods", driver.shows(inWeeks(30)))
        driver.click("buttonNext")

        // A two-digit postcode is refused, and the empty mother's birthdate gets the
        // fill-all-fields error on the same click.
        driver.type("postCodeEdittext", "10").click("buttonNext")
        assertTrue(driver.shows(driver.string(R.string.postcode_error)))
        assertEquals(driver.string(R.string.forms_error_fill_all_fields), driver.error("momBirthdateField"))
        driver.type("postCodeEdittext", "1000").type("momBirthdateField", inWeeks(2)).click("buttonNext")
        // The future-date message takes a date argument. Formatting it with an empty one and
        // trimming keeps only its leading text, so the check doesn't depend on the date the app
        // inserts.
        assertTrue(driver.error("momBirthdateField")!!.startsWith(driver.string(R.string.form_date_error_cannot_be_in_the_future, "").trim()))
        // 31/02 is no real date, so it counts as empty. The postcode error is gone because 1000
        // passed.
        driver.type("momBirthdateField", "31/02/1990").click("buttonNext")
        assertEquals(driver.string(R.string.forms_error_fill_all_fields), driver.error("momBirthdateField"))
        assertFalse(driver.shows(driver.string(R.string.postcode_error)))
        driver.type("momBirthdateField", "01/02/1990").click("buttonNext").click("consentSwitch").click("validateButton")
            .until { activity is MainActivity }
        val user = AppDriver.backend.state.userByEmail("pages@example.be")!!
        // A children count of 2 becomes two babies on the single pregnancy.
        assertEquals(2, AppDriver.backend.state.let { it.babiesOf(it.pregnanciesOf(user).single()) }.size)
    }

    @Test
    fun anOfflineSignupSaysSoAndResumesWithItsChildrenCount() {
        val driver = signupForm("offline@example.be").click("createAccountButton")
            .type("estimatedChildBirthField", inWeeks(20)).type("childrenNumberEdittext", "2").click("buttonNext")
            .type("postCodeEdittext", "1000").type("momBirthdateField", "01/02/1990").click("buttonNext").click("consentSwitch")
        val manager = driver.app.getSystemService(ConnectivityManager::class.java)!!
        // The original network info is kept so it can be restored after the offline attempt.
        val (network, online) = shadowOf(manager) to manager.activeNetworkInfo
        // Null as the active network makes the app see no connection when it submits.
        network.setActiveNetworkInfo(null)
        driver.click("validateButton").until { shows(string(R.string.app_dialog_no_internet_message)) }
        network.setActiveNetworkInfo(online)
        val resumed = AppDriver().start()
        assertTrue(resumed.activity is OnboardingActivity)
        // screen() is the assertion message, so a failure prints everything shown. The resumed
        // onboarding still holds the children count typed before.
        assertTrue(resumed.screen(), resumed.shows("childrenNumberEdittext: 2"))
    }

    @Test
    fun signupRefusedByTheServerShowsItsError() {
        val driver = onboard(signupForm("late@example.be").click("createAccountButton"))
        // The address is taken only after onboarding passed its own checks, so the refusal comes
        // from the final create request.
        backendUser("late@example.be")
        driver.click("validateButton").until { shows(AppDriver.backend.state.message("email_taken", "fr")) }
        // The server's email_taken message shows while the screen stays on onboarding.
        assertTrue(driver.activity is OnboardingActivity)
        assertTrue(driver.shows(AppDriver.backend.state.message("email_taken", "fr")))
    }
}
