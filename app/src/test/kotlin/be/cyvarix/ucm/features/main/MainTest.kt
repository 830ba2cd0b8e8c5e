/*
 * Tests navigation on the main screen: each bottom tab's fragment stack, links inside article
 * HTML, and how MyWebview's client routes URLs. top reads the current fragment of MainActivity's
 * nav controller and details reads the single fragment of DetailsActivity, so each cast holds only
 * while that activity is shown. openArticle waits for a title, taps it and waits until the details
 * fragment is on top, and up() taps the toolbar's up arrow. The last test calls the web view
 * client directly and checks its answer: true when the app handles the URL itself, false when it
 * leaves it to the web view.
 */
package be.cyvarix.ucm.features.main

import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.features.articles.ArticlesRecyclerFragment
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.near_me.PartnerDetailsFragment
import be.cyvarix.ucm.features.services.HelpServicesFragment
import be.cyvarix.ucm.features.services.checklists.ChecklistDetailsFragment
import be.cyvarix.ucm.features.services.forms.ContactMutualityFragment
import be.cyvarix.ucm.features.services.forms.FormAllocationDetailsFragment
import be.cyvarix.ucm.views.MyWebview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen: tabs and their stacks (J8), links inside HTML content (J10), then the link rules. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val article = "L'allocation de naissance"
    /**
     * A getter, so the string is read from the running application each time.
     */
    private val form1 get() = RuntimeEnvironment.getApplication().getString(R.string.services_forms_form1_title)
    private val AppDriver.top get() = (activity as MainActivity).mNavController.currentFrag
    private val AppDriver.details get() = (activity as DetailsActivity).supportFragmentManager.fragments.single()

    private fun AppDriver.openArticle(title: String = article) = until { shows(title) }.click(title).until { top is EntryDetailsFragment }

    /** Taps the toolbar's up arrow of the fragment shown. */
    private fun AppDriver.up() = apply {
        val toolbar = top!!.requireView().findViewById<Toolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        // settle lets the pop finish before the caller checks top.
        settle()
    }

    @Test
    fun j8_eachTabKeepsAStackThatReselectBackAndUpPop() {
        val d = AppDriver().signIn().click("menu_articles").openArticle()
        // Reselecting the current tab pops its stack to the root.
        d.click("menu_articles")
        assertTrue(d.top is ArticlesRecyclerFragment)
        // Both back and the up arrow pop the article in the same way.
        d.openArticle().back()
        assertTrue(d.top is ArticlesRecyclerFragment)
        d.openArticle().up()
        assertTrue(d.top is ArticlesRecyclerFragment)
        // Leaving a tab pops it: coming back shows its root.
        d.openArticle().click("menu_help_services")
        assertTrue(d.top is HelpServicesFragment && d.shows("Demande de prime de naissance"))
        d.click("menu_articles")
        assertTrue(d.top is ArticlesRecyclerFragment && d.shows(article))
        // Back at a tab's root leaves the app.
        d.back()
        assertTrue(d.activity.isFinishing)
    }

    @Test
    fun j10_linksInContentOpenTheItemOrTheForm() {
        val title = "Les démarches avant la naissance"
        val d = AppDriver().signIn().click("menu_articles").until { shows(article) }
        val list = d.activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Scrolls down 200 pixels at a time until the title is on screen.
        d.until { shows(title).also { if (!it) list.scrollBy(0, 200) } }
            .openArticle(title).tapLink("app://checklists/2").until { shows("Chercher une crèche") }
        assertTrue(d.details is ChecklistDetailsFragment)
        // Back from the checklist returns to the article, whose second link opens the birth
        // allowance form.
        d.back().tapLink("app://forms/birth_allowance").until { activity is DetailsActivity && shows(form1) }
        assertTrue(d.details is FormAllocationDetailsFragment)
        // Back from the form returns to the article in MainActivity.
        d.back()
        assertTrue(d.top is EntryDetailsFragment)
    }

    @Test
    fun linksOpenPartnersAndUnknownFormsInTheAppWebPagesOutsideAndLeaveTheRest() {
        val d = AppDriver().signIn()
        val web = MyWebview(d.activity)
        // The String overload of shouldOverrideUrlLoading is deprecated; each call settles so any
        // screen it opens is shown.
        @Suppress("DEPRECATION") fun open(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url).also { d.settle() }
        assertTrue(open("app://partners/1"))
        d.until { shows("Clinique du Parc") }
        assertTrue(d.details is PartnerDetailsFragment)
        d.back()
        // A form name the app has no screen for falls back to the contact form.
        assertTrue(open("app://forms/other"))
        assertTrue(d.details is ContactMutualityFragment)
        d.back()
        assertTrue(open("https://example.be/page"))
        // A web URL is sent outside the app as an intent whose data is that URL.
        assertEquals("https://example.be/page", d.outside.last().dataString)
        // A non-numeric id or another scheme is left to the web view.
        assertFalse(open("app://articles/abc"))
        assertFalse(open("mailto:info@example.be"))
        // Links left to the web view open no other activity.
        assertTrue(d.activity is MainActivity)
    }
}
