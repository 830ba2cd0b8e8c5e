package be.cyvarix.ucm.models

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.removeRealmFields
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.network.JsonParser
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

open class Event : RealmObject(), TimeLineEntry {

    @PrimaryKey
    override var id: Long = 0


    override var title: String? = null

    var pregnancy: Pregnancy? = null


    @JsonIgnore
    override var content: String? = null

    @JsonIgnore
    override var teaser: String? = null


    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", shape = JsonFormat.Shape.STRING)
    @JsonProperty(value = "event_start_date")
    var startDate: Date? = null
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", shape = JsonFormat.Shape.STRING)
    @JsonProperty(value = "event_end_date")
    var endDate: Date? = null

    var place: String? = null

    @JsonProperty(value = "all_day")
    var isAllDay: Boolean = false

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var babies: RealmList<Baby> = RealmList()

    var calendarRecordId: Long? = null

    override var distanceType: String? = null

    override fun shouldDisplayDateInTimeline(): Boolean {
        return true
    }

    /**
     * This is computed from isAllDay and the dates. The setter exists only to satisfy the
     * interface's var and discards writes.
     */
    override var displayedDate: String?
        get() = if (isAllDay) displayRangeDays(startDate,endDate) else displayRangeDates(startDate,endDate)
        set(value) {
            //cannot set displayedDate
        }

    override val listitemImageResource: Int
        get() = R.drawable.ic_timeline_event

    /**
     * Jackson output is reshaped here. Realm bookkeeping and the drawable id are stripped, and
     * babies, which is write-only and so never serialized, is replaced by either a pregnancy_id or
     * a babies field.
     */
    @Throws(JsonProcessingException::class, JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject(JsonParser.mMapper.writeValueAsString(this))
        json.removeRealmFields()
        json.remove("listitem_image_resource")

        // Babies collapse to their distinct pregnancies (by id, as each baby may hold its own copy),
        // so twins of one unborn pregnancy give a single entry. With no babies, or a lone unknown
        // pregnancy, the else branch runs.
        val uniquePregnancies = babies.map { it.pregnancy }.distinctBy { it?.id }
        //if the child belongs to the unborn, pass in its pregnancy
        if (uniquePregnancies.size == 1 && uniquePregnancies[0]?.isBorn == false) {
            json.put("pregnancy_id", uniquePregnancies[0]!!.id)
        } else {
            // Ids are joined with the default ", " separator, so babies 3 and 7 give "3, 7".
            json.put("babies", babies.map { it.id }.joinToString())
        }
        return json
    }

}
