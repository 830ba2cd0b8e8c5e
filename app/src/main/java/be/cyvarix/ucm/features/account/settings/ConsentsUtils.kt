/*
 * Builds the consent list for the settings screen by adding two local items to the remote
 * consents: an accept-all item at index 0 and a general-terms item at index 1. remoteConsents
 * removes both again, and isEdited compares acceptance flags with the consents stored in Realm.
 */
package be.cyvarix.ucm.features.account.settings

import android.content.Context
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.models.Consent
import io.realm.Realm

// Local-only items use negative ids so they never clash with remote consents
private const val CONSENT_ACCEPT_ALL_ID = -1L
private const val CONSENT_GENERAL_TERMS_ID = -2L

/**
 * Keeps only ids above zero, which drops both local items.
 */
fun List<Consent>.remoteConsents(): List<Consent> = filter { it.id > 0 }

fun List<Consent>.isEdited(): Boolean {
    // Copies the stored consents out before `use` closes the Realm instance.
    val consentsFromDB = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(Consent::class.java).findAll()) }
    if (consentsFromDB.size != this.size) return true

    // Consents are compared by position, so this list must keep the stored order. For example,
    // [true, false] against stored [true, true] differs at index 1 and returns true.
    forEachIndexed { i, consent -> if (consent.accepted != consentsFromDB.getOrNull(i)?.accepted) return true }

    return false
}

fun MutableList<Consent>.addCheckAllConsent(context: Context) {
    if (any { it.id == CONSENT_ACCEPT_ALL_ID }) return

    add(0, Consent().apply {
        id = CONSENT_ACCEPT_ALL_ID
        titleFr = context.getString(R.string.opt_ins_accept_all)
        titleDe = context.getString(R.string.opt_ins_accept_all)
        // `all` runs on the list before the item is inserted. [true, true] gives true, and an
        // empty list also gives true.
        accepted = all { it.accepted == true }
    })
}


fun MutableList<Consent>.addGeneralTerms(context: Context) {
    if (any { it.id == CONSENT_GENERAL_TERMS_ID }) return

    // Index 1 puts this item after accept-all only if addCheckAllConsent ran first, and the list
    // must already have at least one element.
    add(1, Consent().apply {
        id = CONSENT_GENERAL_TERMS_ID
        titleFr = context.getString(R.string.onboarding_terms_text)
        titleDe = context.getString(R.string.onboarding_terms_text)
        accepted = SharedPrefs.acceptedTerms
    })
}

val Consent.isAcceptAllItem get() = id == CONSENT_ACCEPT_ALL_ID
val Consent.isGeneralterms get() = id == CONSENT_GENERAL_TERMS_ID
