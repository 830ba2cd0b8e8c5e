/*
 * Sends analytics events and screen views to Firebase Analytics through one process-wide object
 * that all callers share. Screen views go through logScreen, which sets the current screen and
 * also logs a custom visible-screen event. Predefined events carry their own name and parameter
 * bundle, and the extension functions route fragments and activities to logScreen.
 */
package be.cyvarix.ucm.helpers

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.ChecklistElement
import be.cyvarix.ucm.models.PromotionalContent

import com.google.firebase.analytics.FirebaseAnalytics

object TrackingHelper {


    /**
     * Set only by initialize, so any call before it throws UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun setUserId(id: Long?) {
        // A null id clears the user id, as trackLogout does; 42 is sent as "42".
        firebaseAnalytics.setUserId(id?.toString())
    }

    fun logScreen(activity: Activity, screenName: String, params: Bundle? = null) {
        // The screen name is passed as both the screen name and the screen class override.
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenName)
        Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            // Caller params are copied in after the screen name, so a caller key with the same
            // name replaces it.
            params?.let { putAll(it) }
            // Inside apply, this is the new bundle, so the String overload of logEvent receives
            // it.
            logEvent(Event.VISIBLE_SCREEN, this)
        }
    }

    fun trackLogin() {
        logEvent(TrackingHelper.Event.Login)
    }

    fun trackLogout() {
        logEvent(TrackingHelper.Event.LogOut)
        // The logout event is logged before the id is cleared, so it is still attributed to the
        // user.
        setUserId(null)
    }

    fun trackSignup() {
        logEvent(TrackingHelper.Event.Signup)
    }

    fun logEvent(eventName: String, params: Bundle? = null) {
        firebaseAnalytics.logEvent(eventName, params)
    }

    fun logEvent(event: Event) {
        // Object events build their bundle once, so every log of Login, Signup or LogOut sends the
        // same bundle, which here is null.
        firebaseAnalytics.logEvent(event.name, event.params)
    }

    object Screen {
        const val SIGNUP = "Création de compte"
        const val LOGIN = "Login"

        const val ADVANTAGES = "Avantages"
        const val CHECK_LISTS = "Check-lists"
        const val ARTICLES = "Articles"
        const val PARTNERS = "Partenaires"
        const val HELP_FORMS = "Mes demandes"
        const val TIMELINE = "Ligne du temps"

        const val FORM_CAMILLE = "Formulaire affiliation Camille"
        const val FORM_REGISTRATION_MC = "Formulaire inscription MC"
        const val FORM_CONTACT_MC = "Formulaire contact MC"
        const val FORM_BIRTH_GIFT = "Formulaire de demande de prime de naissance"

        const val SETTINGS = "Paramètres de compte"
        const val CONTACT = "Contactez-nous"
    }

    sealed class Event(val name: String, val params: Bundle? = null) {

        object Login : Event("login")
        object Signup : Event("sign_up")
        object LogOut : Event("logout")

        /**
         * Logged under the same event name as logScreen, with a fixed screen name; a null title
         * stays null, otherwise it is cut to at most 99 characters.
         */
        class ArticleDetails(val article: Article) : Event(VISIBLE_SCREEN, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "Article Details")
            putLong("article_id", article.id)
            putString("article_title", article.titleFr?.take(99))
        })

        class PromotionalContentDetails(val item: PromotionalContent) : Event(VISIBLE_SCREEN, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "Contenu Promotionnel")
            putLong("item_id", item.id)
            putString("item_title", item.titleFr?.take(100))
        })

        class ChecklistDetails(val checklist: Checklist) : Event(VISIBLE_SCREEN, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "Checklist")
            putLong("checklist_id", checklist.id)
            putString("checklist_title", checklist.titleFr?.take(100))
        })

        /**
         * The element's checked state goes into element_selected, so one event name covers both
         * ticking and unticking.
         */
        class ChecklistElementSelected(val checklistElement: ChecklistElement) : Event("checklist_element_selection", Bundle().apply {
            putLong("element_id", checklistElement.id)
            putString("element_content", checklistElement.contentFr?.take(100))
            putBoolean("element_selected", checklistElement.checked)
        })

        companion object {
            const val VISIBLE_SCREEN = "app_visible_screen"
        }
    }
}

/**
 * requireActivity throws IllegalStateException when the fragment is not attached.
 */
fun Fragment.logScreen(screenName: String, params: Bundle? = null) {
    requireActivity().logScreen(screenName, params)
}

fun Activity.logScreen(screenName: String, params: Bundle? = null) {
    TrackingHelper.logScreen(this, screenName, params)
}
