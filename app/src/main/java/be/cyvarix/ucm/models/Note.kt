package be.cyvarix.ucm.models

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.removeRealmFields
import be.cyvarix.ucm.interfaces.Media
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.network.JsonParser
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

open class Note : RealmObject(), TimeLineEntry, Media {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var babies: RealmList<Baby> = RealmList()

    override var mediaVideo: String? = null

    @PrimaryKey
    override var id: Long = 0

    @JsonIgnore
    override var teaser: String? = null

    /**
     * Title always returns content and discards writes, so the two can never diverge.
     */
    override var title: String?
        get() = content
        set(value) {}

    override fun shouldDisplayDateInTimeline(): Boolean {
        return true
    }

    override var displayedDate: String?
        get() = displayDate(updatedAt)
        set(value) {
            //cannot set displayedDate
        }

    override val listitemImageResource: Int
        get() = R.drawable.ic_timeline_note

    /**
     * Files are kept out of Jackson output, and only their emptiness reaches the payload, through
     * delete_media in toJson.
     */
    @JsonIgnore
    var files: RealmList<UCMFile> = RealmList()

    var pregnancy: Pregnancy? = null

    override var distanceType: String? = null

    var updatedAt: Date? = null

    override var content: String? = null

    //these media are set upon deserialization, but not serialized
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    override var mediaType: String? = null

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    override var mediaName: String? = null

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    override var media: String? = null


    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    override var mediaMedium: String? = null

    @Throws(JsonProcessingException::class, JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject(JsonParser.mMapper.writeValueAsString(this))
        json.removeRealmFields()
        json.remove("listitem_image_resource")
        // Title mirrors content, so it is dropped to avoid sending the same text twice.
        json.remove("title")

        // This follows the same rule as Event. One unborn pregnancy across all babies sends
        // pregnancy_id; several pregnancies, a born or unknown one or no babies send comma-joined
        // baby ids.
        val uniquePregnancies = babies.map { it.pregnancy }.distinctBy { it?.id }
        //if only the child belongs to the unborn, pass in its pregnancy
        if (uniquePregnancies.size == 1 && uniquePregnancies[0]?.isBorn == false) {
            json.put("pregnancy_id", uniquePregnancies[0]!!.id)
        } else {
            json.put("babies", babies.map { it.id }.joinToString())
        }

        // This is sent whenever files is empty, so a note that never had media is flagged the same
        // way as one whose file was removed.
        if (files.isEmpty()) {
            //if there are no files, that means that it has been deleted
            json.put("delete_media", true)
        }
        return json
    }
}
