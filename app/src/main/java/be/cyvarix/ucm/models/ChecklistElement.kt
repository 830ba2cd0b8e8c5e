/*
 * Stores one checklist item in Realm, with text in two languages read from JSON body and body_fr,
 * and a checked flag.
 */
package be.cyvarix.ucm.models

import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class ChecklistElement() : RealmObject() {
    var checked: Boolean = false
    /**
     * Indexed because Checklist.userElements filters elements on this field.
     */
    @Index
    var checklistId: Long = 0
    @JsonProperty("body")
    var content: String? = null
    @JsonProperty("body_fr")
    var contentFr: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null
    @PrimaryKey
    var id: Long = 0
    var personal: Boolean = false
}
