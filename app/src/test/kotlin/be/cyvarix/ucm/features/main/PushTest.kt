/*
 * Tests push handling: a received push shows a notification whose tap opens its content on the
 * right tab, the push token is registered for each account, each content type maps to a tab index
 * and a fragment, and launcher intents carry push data. receive() sends a push titled "Nouveau"
 * with the given data and returns the notification shown, or null when none is. tokens() copies a
 * user's tokens into a set under the state lock, so it can be compared while the server thread
 * changes the list.
 */
package be.cyvarix.ucm.features.main

import android.app.Notification
import android.content.Intent
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.features.account.settings.SettingsFragment
import be.cyvarix.ucm.features.baby_and_me.timeline.EntryDetailsFragment
import be.cyvarix.ucm.features.baby_and_me.timeline.TimelineFragment
import be.cyvarix.ucm.features.near_me.PartnerDetailsFragment
import be.cyvarix.ucm.features.services.checklists.ChecklistDetailsFragment
import be.cyvarix.ucm.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/** Pushes (J9): a notification that opens its content on its tab; the push token registered with the server. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val state = AppDriver.backend.state // up before the app first sends anything
    private fun tokens(email: String) = synchronized(state) { state.users.values.first { it.email == email }.pushTokens.toSet() }
    private val AppDriver.nav get() = (activity as MainActivity).mNavController

    /** A push with [data] (a title, a body) received: the notification it shows, if any. */
    private fun AppDriver.receive(vararg data: Pair<String, String?>) = push("Nouveau", *data)

    @Test
    fun j9_aPushShowsANotificationThatOpensItsContentOnItsTab() {
        val d = AppDriver().signIn()
        // Article 5 exists on the server, so a notification is expected.
        val notification = d.receive("content_type" to "articles", "content_id" to "5")!!
        assertEquals("Nouveau", notification.extras.getString(Notification.EXTRA_TITLE))
        d.tap(notification).until { shows("Mieux vaut la boucler avant le 8e mois.") }
        // The article opens on the tab at index 1.
        assertEquals(1, d.nav.currentStackIndex)
        assertTrue(d.nav.currentFrag is EntryDetailsFragment)
        // Left, the content is not opened again when the screen is recreated (turned).
        d.back().activity.recreate()
        assertTrue(d.settle().nav.isRootFragment)
    }

    @Test
    fun j9_thePushTokenIsRegisteredOnceAndAgainForTheNextAccount() {
        val d = AppDriver().signIn("push9a@example.be")
        d.pushToken("token-9")
        // The token is sent to the server for the signed-in account.
        d.until { tokens("push9a@example.be") == setOf("token-9") }
        // Sent once: the main screen opened again does not send it again.
        synchronized(state) { state.users.values.first { it.email == "push9a@example.be" }.pushTokens.clear() }
        d.start().until { activity is MainActivity }.settle()
        assertEquals(emptySet<String>(), tokens("push9a@example.be"))
        // After a logout, the next account's main screen sends it for that account.
        AppUtils.logout(d.activity)
        // The same token is registered for the next account after logout.
        d.settle().signIn("push9b@example.be").until { tokens("push9b@example.be") == setOf("token-9") }
    }

    @Test
    fun eachContentTypeOpensItsTabAndScreen() {
        val d = AppDriver().signIn()
        // Each case gives a content type and an id, then the expected tab index and fragment
        // class.
        val cases = listOf<Triple<String?, String?, Pair<Int, KClass<*>>>>(
            Triple("progress_data", "1021", 0 to EntryDetailsFragment::class),
            Triple("promotional_contents", "1", 0 to EntryDetailsFragment::class),
            Triple("advantages", "1", 2 to EntryDetailsFragment::class),
            Triple("checklists", "1", 2 to ChecklistDetailsFragment::class),
            Triple("partners", "1", 3 to PartnerDetailsFragment::class),
            Triple("opt_ins", null, 4 to SettingsFragment::class))
        for ((type, id, screen) in cases) {
            // Waits until the tapped notification has put the expected fragment on top.
            d.tap(d.receive("content_type" to type, "content_id" to id)!!).until { (activity as? MainActivity)?.mNavController?.currentFrag?.javaClass == screen.second.java }
            // The message names the content type, so a failure shows which case it was.
            assertEquals("$type", screen.first, d.nav.currentStackIndex)
        }
        // Content the app has no class for, or that the server no longer has, gives no notification.
        assertNull(d.receive("content_type" to "recipes", "content_id" to "1"))
        assertNull(d.receive("content_type" to "articles", "content_id" to "999"))
    }

    @Test
    fun aPushOpenedThroughTheLaunchScreenIsShownButNotAgainFromRecents() {
        val d = AppDriver().signIn()
        // A push tapped while the app was closed opens the launcher activity with the push's data.
        val launch = d.app.packageManager.getLaunchIntentForPackage(d.app.packageName)!!.putExtra("content_type", "partners").putExtra("content_id", "1")
        // Intent(launch) copies the intent, so the opt-ins data goes to the copy and launch keeps
        // the partner.
        d.activity.startActivity(Intent(launch).putExtra("content_type", "opt_ins").putExtra("content_id", "2"))
        d.settle().until { nav.currentFrag is SettingsFragment }
        d.activity.startActivity(launch)
        d.settle().until { nav.currentFrag is PartnerDetailsFragment }
        // Opened again from the recent apps, the same intent no longer opens the partner.
        d.activity.startActivity(Intent(launch).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        // A longer settle gives the relaunch time; the timeline, not the partner, ends on top.
        d.settle(1500).until { activity is MainActivity && nav.currentFrag != null }
        assertTrue(d.nav.currentFrag is TimelineFragment)
    }
}
