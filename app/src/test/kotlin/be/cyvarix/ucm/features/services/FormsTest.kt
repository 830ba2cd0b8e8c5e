/*
 * Drives the signed-in app through the Services tab's four forms and its Contact page, then checks
 * what the fake backend recorded. formsBefore counts the forms already in the shared backend state
 * when the test object is built, so sent() returns only the forms posted during this test. value()
 * reads one answer from a form's content, a JSON array of entries that each carry raw_key and
 * value. Some tests hold the state lock around a send, so the server can't answer until the block
 * ends, which lets a loader or a back press be checked in between.
 */
package be.cyvarix.ucm.features.services

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.utils.KeyboardOverlapFixer
import com.fasterxml.jackson.databind.JsonNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J23 (the forms menu and its four forms) and J26 (contact us), from the Services tab. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {
    private val state = AppDriver.backend.state
    /**
     * The backend state's forms list grows across tests, hence this baseline.
     */
    private val formsBefore = state.forms.size

    /** The signed-in app on the form [title] of the Services tab's forms menu. */
    private fun form(title: String) = AppDriver().signIn().click("menu_help_services").click(title)

    /**
     * Waits until a dialog's md_content view shows, then returns its text.
     */
    private fun AppDriver.popup() = until { shows("md_content") }.find("md_content").let { (it as TextView).text.toString() }

    /** The forms the server got in this test; [value] reads one of their answers by its raw key. */
    private fun sent() = state.forms.drop(formsBefore)
    /**
     * Takes the first content entry whose raw_key matches and gives null when none matches or the
     * entry has no value. asText turns numbers and booleans into text.
     */
    private fun Map<String, Any?>.value(rawKey: String) =
        (this["content"] as JsonNode).firstOrNull { it["raw_key"].asText() == rawKey }?.get("value")?.asText()

    /** Attaches a PDF through the form's file selector, as a person picking one in the file app. */
    private fun AppDriver.attach(name: String) = apply {
        // Grants these permissions before the selector opens, so the selector doesn't ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click("addButton").click(app.getString(R.string.form_add_pdf_file))
        // The file holds only a PDF header. answer hands back an Intent carrying that file's Uri,
        // as a file app's result would, and the test waits until the name shows in the form.
        answer(Intent().setData(Uri.fromFile(File(app.cacheDir, name).apply { writeText("%PDF-1.4") }))).until { shows(name) }
    }

    // region the jobs, from the start

    @Test
    fun birthAllowanceIsSentWhileItsLoaderShows() {
        // Dates are typed as eight digits in day, month, year order: 15031990 is sent as
        // 15/03/1990.
        val d = form("Demande de prime de naissance").type("birthdateMotherEdittext", "15031990").type("phoneNumberMotherEdittext", "0470123456")
            .type("ibanEditText", "BE68539007547034").click("motherSwitch").click("giftCheckbox").click("checkbox")
        // The server answers once the test lets go of its state: meanwhile the form waits on its loader.
        synchronized(state) { assertTrue(d.click("buttonSend", 100).click("buttonSend", 100).shows("Envoi en cours…")) }
        // Releasing the lock lets the server answer. single() below checks that the double tap
        // during sending produced only one form.
        assertEquals("Votre message a bien été envoyé.", d.popup())
        val form = sent().single()
        assertEquals(1, form["form_type_id"])
        // motherSwitch was clicked, so the mother's answer is Oui; the father's switch was left
        // alone, so his answer is Non.
        assertEquals("Oui", form.value("first_baby_for_mother"))
        assertEquals("Non", form.value("first_baby_for_father"))
        assertEquals("Oui", form.value("pregnancy_gift"))
        // zip_code was not typed: it holds the profile's country code and postcode together.
        assertEquals("BE1000", form.value("zip_code"))
        assertEquals("BE68539007547034", form.value("iban"))
        assertEquals("15/03/1990", form.value("birthdate"))
        // Reads the estimated birthdate as the form shows it, so this check doesn't depend on the
        // profile's data.
        assertEquals((d.find("birthdateField") as TextView).text.toString(), form.value("child_birthdate_estimated"))
    }

    @Test
    fun contactMutualityIsSentOnlyWithConsent() {
        // With the consent box unticked, a send must post nothing, and this is checked after a
        // wait.
        val d = form("Contacter la mutualité").type("phoneEditText", "0470123456").type("messageEditText", "Quand passer ?").click("sendButton", 1000)
        assertTrue(sent().isEmpty())
        assertEquals("Votre message a bien été envoyé.", d.click("checkbox").click("sendButton").popup())
        val form = sent().single()
        assertEquals("Quand passer ?", form.value("question"))
        assertEquals("Oui", form.value("mc_infos_consent"))
        assertEquals(d.find("estimatedChildBirthField").let { (it as TextView).text.toString() }, form.value("child_birthdate_estimated"))
    }

    @Test
    fun babyRegistrationNeedsItsBirthCertificateAndSendsIt() {
        val d = form("Inscrire mon bébé à la mutualité").type("birthdateEdittext", "15031990").type("nationalNumberEditText", "90031512345")
            .type("phoneNumberEdittext", "0470123456").type("babyLastNameEdittext", "Peeters").type("babyFirstNameEdittext", "Lou")
            .type("babyBirthdateEdittext", "01022026").click("rb_member_mc_yes").click("checkbox")
        (d.find("genderSpinner") as Spinner).setSelection(2)
        // Every field is filled but no birth certificate is attached, so the form is refused.
        d.click("buttonSend")
        assertEquals("Le formulaire est incomplet. Veuillez vérifier les champs indiqués.", d.popup())
        // Back closes the refusal dialog, and the title is then coloured failure orange and set in
        // bold.
        val title = d.back().find("titleTextview") as TextView
        assertEquals(d.app.getColor(R.color.color_failure_orange), title.currentTextColor)
        assertEquals(Typeface.BOLD, title.typeface.style)
        assertTrue(sent().isEmpty())

        assertEquals("Votre demande d'inscription a bien été envoyée.", d.attach("acte.pdf").click("buttonSend").popup())
        val form = sent().single()
        // The server stores the upload under the form's id and keeps the picked file name.
        assertEquals(listOf("/uploads/forms/${form["id"]}/acte.pdf"), form["files"])
        // Spinner position 2 is sent as Fille, and 01022026 is sent as 01/02/2026.
        assertEquals("Fille", form.value("child_gender"))
        assertEquals("01/02/2026", form.value("child_birthdate"))
        assertEquals("Oui", form.value("mc_member"))
    }

    @Test
    fun babyRegistrationLeftBeforeItsAnswerIsSent() {
        val d = form("Inscrire mon bébé à la mutualité").type("birthdateEdittext", "15031990").type("nationalNumberEditText", "90031512345")
            .type("phoneNumberEdittext", "0470123456").type("babyLastNameEdittext", "Peeters").type("babyFirstNameEdittext", "Lou")
            .type("babyBirthdateEdittext", "01022026").click("rb_member_mc_yes").click("checkbox").attach("acte.pdf")
        (d.find("genderSpinner") as Spinner).setSelection(2)
        // Back is pressed while the form is on its way: the answer comes once the form has closed.
        synchronized(state) { d.click("buttonSend", 100).activity.onBackPressed() }
        // Waits until the server has the form, then gives its answer time to land after the form
        // has closed. The forms menu must be showing.
        while (sent().isEmpty()) Thread.sleep(50)
        Thread.sleep(1000)
        assertTrue(d.settle().shows("textview: Inscrire mon bébé à la mutualité"))
        // The answers typed before leaving were still sent in full.
        assertEquals("Lou", sent().single().value("child_firstname"))
    }

    @Test
    fun affiliationWithANationalNumberSendsNoBirthdate() {
        val d = form("Affiliation Camille").type("nationalNumberEditText", "90031512345").click("checkbox").attach("carte.pdf")
        assertEquals("Votre demande d'affiliation a bien été envoyée.", d.click("buttonSend").popup())
        val form = sent().single()
        assertEquals("90031512345", form.value("niss"))
        // With a national number, birthdate is sent as an empty string rather than left out, since
        // value() would give null for a missing key.
        assertEquals("", form.value("birthdate"))
        assertEquals(1, (form["files"] as List<*>).size)
    }

    @Test
    fun contactUsIsSent() {
        // Contact is left for Articles and reopened before typing, so the page must still work
        // after coming back.
        val d = AppDriver().signIn().click("menu_help_services").click("Contact").click("menu_articles").click("menu_help_services")
            .type("objectEditText", "Mon dossier").type("phoneEditText", "0470123456").type("messageEditText", "Bonjour")
        synchronized(state) { d.click("sendButton", 100).click("menu_articles", 100) }
        // The answer was held while the user went to Articles, yet the success popup must still
        // appear.
        assertEquals("Votre message a bien été envoyé.", d.popup())
        // The stored contact has the typed fields plus firstname, country_code and zipcode taken
        // from the signed-in profile.
        val contact = state.contacts.last()
        assertEquals(listOf("Mon dossier", "Anna", "BE", "1000", "0470123456", "Bonjour"),
            listOf("subject", "firstname", "country_code", "zipcode", "phone_number", "message").map { contact[it] })
        d.click("md_buttonDefaultPositive").click("menu_help_services").select("countryCodeSpinner", "NL")
        // Choosing NL makes the postcode field a plain text field; the mask keeps only the input
        // class bits.
        assertEquals(InputType.TYPE_CLASS_TEXT, (d.find("postCodeEdittext") as EditText).inputType and InputType.TYPE_MASK_CLASS)
        // Adds a field beside the message so that KeyboardOverlapFixer has a laid-out view to
        // measure. After settle, its offset must equal the field's positive height.
        val field = EditText(d.activity).also { (d.find("messageEditText").parent as ViewGroup).addView(it) }
        val fixer = KeyboardOverlapFixer(d.activity, field)
        d.settle()
        assertEquals(field.height, fixer.offsetSize)
        assertTrue(fixer.offsetSize > 0)
    }

    // endregion
    // region the rules they rest on

    @Test
    fun anIncompleteFormIsRefusedAndSaysWhy() {
        // Only the consent box is ticked, so every required field is missing.
        val d = form("Demande de prime de naissance").click("checkbox").click("buttonSend")
        assertEquals("Le formulaire est incomplet. Veuillez vérifier les champs indiqués.", d.popup())
        assertTrue(d.shows("md_buttonDefaultPositive: OK"))
        assertTrue(d.shows("Veuillez remplir tous les champs obligatoires."))
        assertTrue(sent().isEmpty())
    }

    @Test
    fun affiliationWithoutANationalNumberAsksForTheBirthdate() {
        val d = form("Affiliation Camille").click("checkbox").attach("carte.pdf")
        assertFalse(d.shows("birthdateEdittext"))
        // Without a national number, the birthdate field stays hidden until a first send is
        // refused, and that send posts nothing.
        d.click("buttonSend", 1000)
        assertTrue(d.shows("birthdateEdittext"))
        assertTrue(sent().isEmpty())
        assertEquals("Votre demande d'affiliation a bien été envoyée.", d.type("birthdateEdittext", "15031990").click("buttonSend").popup())
        assertEquals("15/03/1990", sent().single().value("birthdate"))
    }

    @Test
    fun theServersRefusalIsShown() {
        val d = AppDriver().signIn().click("menu_help_services").click("Contact")
            .type("objectEditText", "Mon dossier").type("phoneEditText", "0470123456").type("messageEditText", "Bonjour").type("emailEditText", "anna-at-example")
        // The address has no @, and the popup must carry the refusal message, trimmed of the
        // whitespace around it.
        assertEquals("L'adresse e-mail n'est pas valide.", d.click("sendButton").popup().trim())
    }

    // endregion
}
