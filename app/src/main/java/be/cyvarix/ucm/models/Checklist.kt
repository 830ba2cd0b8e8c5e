/*
 * Persists a checklist in Realm with text, lifecycle dates and elements, formats its last update
 * date, and queries elements linked through checklistId.
 */
package be.cyvarix.ucm.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import java.text.DateFormat
import java.util.Date
import java.util.Locale

open class Checklist() : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var title: String? = null
    var teaser: String? = null
    var titleFr: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null
    var elements = RealmList<ChecklistElement>()
    var endDate: Date? = null
    var startDate: Date? = null

    fun displayDate(): String{

        // With no updatedAt the result is an empty string.
        if(updatedAt != null)
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(updatedAt)

        return ""
    }

    /**
     * Returns unmanaged copies of elements whose checklistId equals this id, highest id first, so
     * they stay usable after the realm closes.
     */
    fun userElements(realm: Realm) : List<ChecklistElement> {
        return realm.copyFromRealm(realm.where(ChecklistElement::class.java)
                .equalTo("checklistId", id)
                .sort("id", Sort.DESCENDING).findAll())
    }
}
