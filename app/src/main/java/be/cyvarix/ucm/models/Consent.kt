/*
 * Realm-stored consent with German and French titles and a nullable accepted flag.
 */
package be.cyvarix.ucm.models

import be.cyvarix.ucm.SharedPrefs
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Consent() : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var titleDe: String? = null
    var titleFr: String? = null
    var accepted: Boolean? = null

    /**
     * Any language other than "de" gets the French title.
     */
    val localisedTitle: String? get() {
        return if (SharedPrefs.language == "de") titleDe
        else titleFr
    }
}
