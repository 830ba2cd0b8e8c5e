/*
 * Checks the Services tab's paged advantages list and its checklists against the fake backend's
 * seed and state. The helpers open a tab and wait until its list holds a given number of rows,
 * open the first checklist, and read whether its first item's checkbox is ticked. user() and
 * personal() read the newest user and that user's own checklist items under the state lock, which
 * the backend also holds while changing that state.
 */
package be.cyvarix.ucm.features.services

import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.base.BaseRecyclerFragment
import be.cyvarix.ucm.features.articles.rows
import be.cyvarix.ucm.features.articles.scrollDown
import be.cyvarix.ucm.features.services.advantages.AdvantagesRecyclerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesListsTest {
    private val state = AppDriver.backend.state
    private val checklist = state.seed.checklists.first()
    /**
     * The first element's French text, used as the key that finds its checkbox.
     */
    private val item = checklist.elements.first().body["fr"]!!

    /**
     * True only when find doesn't throw.
     */
    private fun AppDriver.has(key: String) = runCatching { find(key) }.isSuccess

    /**
     * rows() may throw before the list exists, and that counts as not ready yet.
     */
    private fun AppDriver.page(tab: String, size: Int) =
        click("menu_help_services").click(tab).until { runCatching { rows().size == size }.getOrDefault(false) }

    private fun AppDriver.openChecklist() = page("Check-lists", state.seed.checklists.size).click(checklist.title["fr"]!!).until { has(item) }

    private fun AppDriver.ticked() = (find(item) as CheckBox).isChecked

    /**
     * The newest user is taken as the one signed in, so after a second sign-in this is the second
     * user.
     */
    private fun user() = synchronized(state) { state.users.values.last() }

    private fun personal() = synchronized(state) { state.elements.values.filter { it.userId == user().id }.map { it.body } }

    @Test
    fun j24_advantagesPagedAndOpened() {
        // The first page holds 10 advantages. Scrolling loads the rest until every seeded one
        // shows, in seed order.
        val d = AppDriver().signIn().page("Avantages", 10)
        d.scrollDown().until { rows().size == state.seed.advantages.size }
        assertEquals(state.seed.advantages.map { it.title["fr"] }, d.rows().map { (it as be.cyvarix.ucm.models.Advantage).title })

        val advantage = state.seed.advantages.last()
        d.click(advantage.title["fr"]!!).until { has("teaserTextview") }
        assertTrue(d.shows("titleTextview: ${advantage.title["fr"]}"))
        assertTrue(d.shows("teaserTextview: ${advantage.teaser["fr"]}"))
        d.back()
        // Coming back from the details keeps every loaded row instead of returning to the first
        // page.
        assertEquals(state.seed.advantages.size, d.rows().size)
    }

    @Test
    fun j25_checklistTickedAndPersonalItemAddedThenDeleted() {
        val d = AppDriver().signIn().openChecklist()
        // Waits until the server has stored the tick, keyed by user id and element id.
        d.click(item).until { synchronized(state) { state.ticks[user().id to checklist.elements.first().id] } == true }
        assertTrue(d.ticked())

        // The first addButton opens a new row; the second sends the typed name.
        d.click("addButton").scrollDown().type("nameEditText", "Biberons").click("addButton").until { personal().isNotEmpty() }
        assertEquals(listOf("Biberons"), personal())
        d.scrollDown()
        assertTrue(d.find("Biberons") is CheckBox)

        d.click("deleteButton").until { personal().isEmpty() }
        assertFalse(d.has("Biberons"))
        // After the delete, only the checklist's own elements remain.
        assertEquals(checklist.elements.size, d.rows().size)
    }

    @Test
    fun paging_aFailedAnswerKeepsTheRowsAndThePage() {
        val d = AppDriver().signIn().page("Avantages", 10)
        val pages = (d.activity as FragmentActivity).supportFragmentManager.fragments.first { it is HelpServicesFragment }.childFragmentManager
        // Reaches the advantages list's RecyclerViewModel inside the Help services pages and posts
        // an error, as a failed page load would.
        val model = ViewModelProvider(pages.fragments.first { it is AdvantagesRecyclerFragment })[BaseRecyclerFragment.RecyclerViewModel::class.java]
        model.objectsLoader.postError("Service indisponible")
        d.settle()
        // The 10 rows stay, and scrolling still loads the next page.
        assertEquals(10, d.rows().size)
        d.scrollDown().until { rows().size == state.seed.advantages.size }
        assertEquals(state.seed.advantages.size, d.rows().size)
    }

    @Test
    fun checklistRules_ticksStayWithTheirUser() {
        val d = AppDriver().signIn().openChecklist()
        d.click(item).until { synchronized(state) { state.ticks[user().id to checklist.elements.first().id] } == true }
        d.back().click(checklist.title["fr"]!!).until { has(item) }
        assertTrue(d.ticked())

        // Another parent signs in on the same phone: the first one's ticks are not theirs.
        d.click("menu_settings").click("logoutButton").click("md_buttonDefaultPositive")
        d.signIn().openChecklist()
        // The tick stored for the first user must not show for the second.
        assertFalse(d.ticked())
    }

    @Test
    fun checklistRules_personalItems() {
        val d = AppDriver().signIn().openChecklist()
        d.scrollDown()
        assertFalse("a checklist's own item can't be deleted", d.has("deleteButton"))

        // The server refuses blank text: the row stays open and the next tap sends the text again.
        d.click("addButton").scrollDown().type("nameEditText", "   ").click("addButton", 1500)
        d.type("nameEditText", "Biberons").click("addButton").until { personal().isNotEmpty() }.settle()
        assertEquals(listOf("Biberons"), personal())
        // The rows are the checklist's elements plus the one personal item; the blank attempt
        // added none.
        assertEquals(checklist.elements.size + 1, d.rows().size)
        assertTrue(d.has("deleteButton"))
    }
}
