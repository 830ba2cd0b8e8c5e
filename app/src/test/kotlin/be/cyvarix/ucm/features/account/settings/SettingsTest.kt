/*
 * Checks the Settings tab with Robolectric. Each test signs in an email through AppDriver, opens
 * the tab and waits for the opt-ins to load; it then edits fields, ticks consents or changes the
 * language, and reads back the backend user or SharedPrefs. The jobs region follows whole
 * journeys. The rules region pins single behaviours: validation order, how consents tick together,
 * and how the language is chosen. Whether leaving the tab shows the quit dialog is how tests tell
 * if the tab thinks something is unsaved.
 */
package be.cyvarix.ucm.features.account.settings

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.widget.NestedScrollView
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.backend.User
import be.cyvarix.ucm.features.account.login.LoginActivity
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.LocaleManager
import be.cyvarix.ucm.views.DateField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/** Settings (J12-J15) from the app's start, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The backend state is shared by every driver, so users saved by the app can be read here.
     */
    private val state = AppDriver.backend.state
    /**
     * Reads under the state's lock. Null when no user has that email, which tests use to wait for
     * an email change to land.
     */
    private fun user(email: String) = synchronized(state) { state.users.values.firstOrNull { it.email == email } }
    /**
     * Reads from the application's resources in their current language.
     */
    private fun text(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)
    /**
     * A getter, so it is looked up again in the current language on every read.
     */
    private val quit get() = text(R.string.user_account_dialog_quit_without_saving_message)

    /** Signed in as [email], on the Settings tab with its opt-ins loaded. */
    private fun settings(email: String) = AppDriver().signIn(email).click("menu_settings").until { shows(text(R.string.opt_ins_accept_all)) }

    /** The check box of the opt-in row titled [title] (rows show after the arrow opens the list). */
    private fun box(d: AppDriver, title: String) = (d.find(title).parent as ViewGroup).findViewById<CheckBox>(R.id.consentSwitch)!!

    /**
     * Clicks the row's box and settles 200 ms so the consent list updates before the next check.
     * It returns the driver for chaining.
     */
    private fun tick(d: AppDriver, title: String) = d.also { box(d, title).performClick(); it.settle(200) }

    // region jobs

    @Test
    fun j12_profileIsShownEditedCheckedAndSaved() {
        // Another account already holds this address, so typing it below brings up email_taken.
        synchronized(state) { User(state.newId(), "taken12@example.be", "x").let { state.users[it.id] = it } }
        val d = settings("j12@example.be")
        assertTrue(d.shows("j12@example.be") && d.shows("Anna"))
        // Nothing edited: the tab switch is not held.
        d.click("menu_articles")
        assertFalse(d.shows(quit))
        // An edit holds it; OK drops the edit and switches.
        d.click("menu_settings").type("firstNameEdittext", "Marie").click("menu_articles")
        assertTrue(d.shows(quit))
        // The positive button drops the edit and switches tabs. Back on Settings, the stored first
        // name shows again.
        d.click("md_buttonDefaultPositive").click("menu_settings")
        assertTrue(d.shows("Anna") && !d.shows("Marie"))

        d.type("firstNameEdittext", "Marie").type("momBirthdateField", "15/03/1990")
            .type("emailEditText", "taken12@example.be").until { shows(state.message("email_taken", "fr")) }
        d.click("saveButton")
        // A save with a taken email stores nothing, so the backend keeps the old first name.
        assertEquals("Anna", user("j12@example.be")!!.firstname)

        // A new email and password are saved only with the current password. until waits for the
        // user to appear under the new address.
        d.type("emailEditText", "new12@example.be").type("currentPassEditText", "secret1")
            .type("newPasswordEdittext", "secret2").type("confirmPasswordEdittext", "secret2")
            .click("saveButton").until { user("new12@example.be") != null }
        val saved = user("new12@example.be")!!
        assertEquals(listOf("Marie", "secret2", LocalDate.of(1990, 3, 15)), listOf(saved.firstname, saved.password, saved.birthdate))
        d.click("menu_articles")
        // After the save, the tab holds nothing unsaved, so leaving it asks nothing.
        assertFalse(d.shows(quit))
    }

    @Test
    fun j13_languageRecreatesTheAppInIt() {
        // (The light mode switch's path, through to the timeline, is tested in TimelineTest.)
        val d = settings("j13@example.be")
        // Choosing Deutsch and confirming recreates the app. until waits for the German accept-all
        // text.
        d.click("languageButton").click("Deutsch", 100).click("md_buttonDefaultPositive").until { shows("Alle akzeptieren") }
        // The choice is stored in SharedPrefs, and the recreated screen shows the tab's labels in
        // German.
        assertEquals("de", SharedPrefs.language)
        assertTrue(d.shows("Einstellungen") && d.shows("Aktuelles Passwort"))
        // Scrolled up by hand, the tab stays so on a later visit: the language event is handled once.
        (d.find("scrollView") as NestedScrollView).scrollTo(0, 0)
        d.click("menu_articles").click("menu_settings")
        assertEquals(0, (d.find("scrollView") as NestedScrollView).scrollY)
    }

    @Test
    fun j14_optInsAreSavedWithTheProfile() {
        val d = settings("j14@example.be").type("momBirthdateField", "15/03/1990")
        d.click("arrowButton")
        // Accept all is ticked and the profile saved. The wait ends when the user's opt-ins are
        // stored.
        tick(d, text(R.string.opt_ins_accept_all)).click("saveButton").until { user("j14@example.be")!!.optIns.isNotEmpty() }
        // Every seed opt-in id is stored as accepted.
        assertEquals(state.seed.optIns.associate { it.id to true }, user("j14@example.be")!!.optIns)
        // What was saved is no longer an unsaved change.
        d.click("menu_articles")
        assertFalse(d.shows(quit))
    }

    @Test
    fun j15_logoutAfterConfirmReturnsToLogin() {
        val d = settings("j15@example.be")
        d.click("logoutButton").click("md_buttonDefaultNegative")
        assertTrue(d.activity is MainActivity && SharedPrefs.logged)
        d.click("logoutButton").click("md_buttonDefaultPositive")
        assertTrue(d.activity is LoginActivity)
        assertFalse(SharedPrefs.logged)
        assertTrue("a new start asks for the login again", AppDriver().start().activity is LoginActivity)
    }

    // endregion
    // region rules

    @Test
    fun profileFieldRulesBlockTheSaveUntilMet() {
        val d = settings("rules@example.be")
        // Each step clicks save and expects one message. So the checks below give the order:
        // invalid email, empty first name, future date, mismatch, short password, then the
        // fill-all-fields error once more for the still-empty current password.
        fun refused(message: String) { d.click("saveButton"); assertTrue(message, d.shows(message)) }
        d.type("emailEditText", "rules@")
        refused(text(R.string.user_account_error_email_invalid))
        d.type("emailEditText", "rules@example.be").type("firstNameEdittext", "")
        refused(text(R.string.forms_error_fill_all_fields))
        d.type("firstNameEdittext", "Anna").type("momBirthdateField", "01/01/2100")
        // The message is expected with today's date in DateField.DATE_FORMAT as its argument.
        refused(text(R.string.form_date_error_cannot_be_in_the_future, DateField.DATE_FORMAT.format(Date())))
        d.type("momBirthdateField", "15/03/1990").type("newPasswordEdittext", "abcd").type("confirmPasswordEdittext", "abce")
        refused(text(R.string.user_account_error_passwords_dont_match))
        d.type("newPasswordEdittext", "abc").type("confirmPasswordEdittext", "abc")
        refused(text(R.string.user_account_error_password_too_short))
        d.type("newPasswordEdittext", "abcd").type("confirmPasswordEdittext", "abcd")
        refused(text(R.string.forms_error_fill_all_fields))
        // None of the refused saves reached the backend: birthdate is still null and the password
        // still secret1.
        assertEquals(listOf(null, "secret1"), user("rules@example.be")!!.let { listOf(it.birthdate, it.password) })

        // A new address typed, then the own one again: the own one is saved, as is the status left untouched.
        d.type("emailEditText", "elsewhere@example.be").settle(500).type("emailEditText", "rules@example.be")
            .type("currentPassEditText", "secret1").click("saveButton").until { user("rules@example.be")?.password == "abcd" }
        // The new password is stored, and professionalStatus stays null because it was never
        // touched.
        assertEquals(listOf("abcd", null), user("rules@example.be")?.let { listOf(it.password, it.professionalStatus) })
    }

    @Test
    fun consentRules() {
        val d = settings("consents@example.be").click("arrowButton")
        val all = text(R.string.opt_ins_accept_all)
        val terms = text(R.string.onboarding_terms_text)
        val titles = state.seed.optIns.map { it.title["fr"]!! }
        val list = d.find("consentsRecyclerView") as ConsentsRecyclerView
        // The list's remote consents follow the seed's opt-ins in the same order. None start
        // ticked.
        assertEquals(state.seed.optIns.map { it.id }, list.consents.remoteConsents().map { it.id })
        assertFalse(box(d, all).isChecked || titles.any { box(d, it).isChecked })

        // Accept all ticks every opt-in row and the general terms, and marks every consent
        // accepted.
        tick(d, all)
        assertTrue((titles + terms).all { box(d, it).isChecked } && list.consents.all { it.accepted == true })
        // One declined un-ticks "accept all" and leaves the others.
        tick(d, titles[0])
        assertFalse(box(d, all).isChecked || list.consents.remoteConsents()[0].accepted == true)
        assertTrue(titles.drop(1).all { box(d, it).isChecked })
        // The general terms can't be declined.
        tick(d, terms)
        // acceptedTerms stays true, and the list still reports its remote consents as edited.
        assertTrue(box(d, terms).isChecked && SharedPrefs.acceptedTerms)
        assertTrue(list.consents.remoteConsents().isEdited())
    }

    @Test
    fun languageRule() {
        val device = Locale.getDefault()
        // The device locale is process-wide, so it is restored in finally. The prefs are cleared
        // for the test itself.
        val prefs = SharedPrefs.mSharedPreferences
        try {
            // Nothing stored: the device's language if fr or de (not stored), else fr (stored).
            Locale.setDefault(Locale.GERMAN); prefs.edit().clear().commit()
            assertEquals("de", SharedPrefs.language)
            assertNull(prefs.getString("language", null))
            Locale.setDefault(Locale.ENGLISH)
            assertEquals("fr", SharedPrefs.language)
            assertEquals("fr", prefs.getString("language", null))
            // The stored choice wins, and the app's resources follow it.
            Locale.setDefault(Locale.GERMAN)
            assertEquals("fr", SharedPrefs.language)
            SharedPrefs.language = "de"
            val app = RuntimeEnvironment.getApplication()
            // updateResources returns resources in the stored language, checked through the
            // Settings tab title.
            assertEquals("Einstellungen", LocaleManager.updateResources(app).getString(R.string.main_tab_settings))
        } finally {
            Locale.setDefault(device)
        }
    }

    // endregion
}
