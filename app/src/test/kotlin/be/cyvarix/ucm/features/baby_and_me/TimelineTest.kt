/*
 * Drives the Baby & me timeline: paging weeks, light mode, choosing a born baby, recovering when
 * the selected pregnancy disappears on the server, and opening article, week and measures screens.
 * The driver extensions read the RecyclerView and the TimeLineAdapter's items on every access, so
 * each wait sees what is loaded at that moment, and entries stays empty while the list or adapter
 * is missing. Server data is seeded in the signIn lambdas or changed under synchronized(state), so
 * the backend's handlers never see a half-made edit. text and bornTwins live in the companion
 * because the note and pregnancy tests use them too.
 */
package be.cyvarix.ucm.features.baby_and_me

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.backend.Baby
import be.cyvarix.ucm.backend.Measures
import be.cyvarix.ucm.backend.Pregnancy
import be.cyvarix.ucm.backend.State
import be.cyvarix.ucm.features.baby_and_me.timeline.adapter.TimeLineAdapter
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.ProgressData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Baby & me: the timeline (J16), choosing the baby shown (J17), details and week measurements (J21). */
@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    private val state get() = AppDriver.backend.state

    private val AppDriver.list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
    /**
     * as? and orEmpty give an empty list while no TimeLineAdapter is attached.
     */
    private val AppDriver.entries get() = (activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? TimeLineAdapter)?.items.orEmpty()
    private val AppDriver.weeks get() = entries.filterIsInstance<ProgressData>().map { it.weekNumber }
    private val AppDriver.header get() = text("currentWeekTextview")

    @Test
    fun timelineShowsTheCurrentWeekPagesAndJumpsBackToIt() {
        // With 20 weeks left, 20 of the 40 have passed, so week 21 is under way.
        val d = AppDriver().signIn(weeksLeft = 20).until { header == "Semaine 21" }
        // A first page this short brings the next week at once; scrolling to the top brings the earlier ones.
        d.until { 22 in weeks }
        // Scrolls to the end and then back to the top; the negative scroll pulls past the top,
        // which loads the earlier week.
        d.list.scrollToPosition(d.entries.size - 1)
        d.settle().list.scrollToPosition(0)
        d.list.scrollBy(0, -50)
        d.until { 20 in weeks }
        // Reselecting the tab scrolls back so that the current week is the first visible row.
        d.click("menu_baby_and_me")
        assertEquals(21, (d.entries[(d.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()] as ProgressData).weekNumber)
        // Light mode, switched in the settings, reloads the weeks without articles and promotions.
        d.click("menu_settings").click("lightModeSwitch").click("menu_baby_and_me")
        // In light mode every entry is a week, with its growing infos hidden.
        d.until { entries.isNotEmpty() && entries.all { it is ProgressData && it.hideGrowingInfos } }
    }

    @Test
    fun choosingABornBabyShowsItsWeeks() {
        var max = 0L
        val d = AppDriver().signIn { p -> max = bornTwins(p) }.until { header == "Lou a 3 semaines" }
        d.click("toolbarBabyelector").click("Max").until { header == "Max a 3 semaines" }
        // The baby chosen in the selector is remembered as the selected baby.
        assertEquals(max, SharedPrefs.selectedBabyId)
    }

    @Test
    fun aPregnancyDeletedElsewhereGivesWayToTheOther() {
        var gone = 0L
        // p stays unborn, so the header shows its week, while a second pregnancy dated today gets
        // the born twins.
        val d = AppDriver().signIn { p -> gone = p.id; bornTwins(Pregnancy(newId(), p.userId, today()).also { pregnancies[it.id] = it }) }
            .until { header == "Semaine 21" }
        // Babies go first, then their pregnancy, all inside one lock.
        synchronized(state) { state.babies.values.removeIf { it.pregnancyId == gone }; state.pregnancies.remove(gone) }
        // Opened again, the app meets a 404 for the stored baby, forgets its pregnancy and shows the other one.
        d.start().until { header == "Lou a 3 semaines" }
    }

    @Test
    fun detailsOfAnArticleAndAWeekThenItsMeasures() {
        var user = 0L
        // 21 weeks left puts the user in week 20, whose entries include an article.
        val d = AppDriver().signIn(weeksLeft = 21) { p -> user = p.userId }.until { entries.any { it is Article } }
        // The week's article may lie below the screen's other rows.
        d.list.scrollToPosition(d.entries.indexOfFirst { it is Article })
        d.until { shows("L'échographie du deuxième trimestre") }
        d.click("L'échographie du deuxième trimestre").until { text("titleTextview") == "L'échographie du deuxième trimestre" }
        // Back on the timeline, the list is scrolled to week 20's row so its content view can be
        // tapped.
        d.back().list.scrollToPosition(d.entries.indexOfFirst { it is ProgressData && it.weekNumber == 20 })
        d.settle().click("contentTextview").until { text("titleTextview") == "Semaine 20" }
        // Measures entered elsewhere meanwhile fill the editor, which saves the new ones.
        synchronized(state) { state.measures[user to 1020L] = Measures(state.newId(), listOf(mapOf("baby_weight" to "0,3"))) }
        // The editor opened from the week row shows the weight already on the server.
        d.back().click("linkImageview").until { text("babyWeightEditText") == "0,3" }
        // The wait ends once the server's first measures item holds the typed mother weight.
        d.type("momWeightEditText", "68").click("saveButton").until { state.measures[user to 1020L]?.items?.get(0)?.get("mother_weight") == "68" }
        d.until { header == "Semaine 20" }
    }

    companion object {
        /** The text of a view on screen, null while there is none. */
        fun AppDriver.text(id: String) = runCatching { (find(id) as TextView).text.toString() }.getOrNull()

        /** Makes the pregnancy's babies Lou and Max, born 3 weeks ago; gives Max's id. */
        fun State.bornTwins(p: Pregnancy): Long {
            // Babies the seed already gave this pregnancy are removed first, so it ends with
            // exactly these two.
            babies.values.removeIf { it.pregnancyId == p.id }
            for (name in listOf("Lou", "Max")) newId().let { babies[it] = Baby(it, p.id, name, today().minusWeeks(3)) }
            // Max is added second, and the id returned is that of the last baby in babies.values.
            return babies.values.last().id
        }
    }
}
