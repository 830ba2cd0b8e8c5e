/*
 * Models a pregnancy that is stored in Realm, serialized to JSON through Jackson and passed
 * between Android components as a Parcelable. Assigning the babies list links each baby back to
 * this pregnancy. The parcel constructor and writeToParcel must read and write the fields in the
 * same order. The companion lookups scan the current user's pregnancies in list order and return
 * the first match.
 */
package be.cyvarix.ucm.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.extensions.removeRealmFields
import be.cyvarix.ucm.interfaces.readDate
import be.cyvarix.ucm.interfaces.writeDate
import be.cyvarix.ucm.network.JsonParser
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Pregnancy() : RealmObject(), Parcelable {

    @PrimaryKey
    var id : Long = 0

    @JsonProperty("presumed_birthdate")
    @JsonFormat(shape= JsonFormat.Shape.STRING, pattern="yyyy-MM-dd")
    var presumedBirthdate : Date? = null

    /**
     * Neither persisted by Realm nor written to JSON, so this date only survives through the
     * parcel.
     */
    @JsonIgnore
    @Ignore
    var lastPeriodsDate : Date? = null

    var childrenNumber : Int = 1
    /**
     * WRITE_ONLY lets Jackson read this from incoming JSON but leaves it out of toJson output; the
     * same holds for endDate.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var startDate : Date? = null
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var endDate : Date? = null
    var babies : RealmList<Baby> = RealmList()
        set(value) {
            // Only whole-list assignment runs this back-link; babies added later to the existing
            // list keep whatever pregnancy they had.
            field = value
            value.forEach { baby ->
                baby.pregnancy = this
            }
        }


    /**
     * Must mirror writeToParcel field for field; reordering one side shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        presumedBirthdate = parcel.readDate()
        lastPeriodsDate = parcel.readDate()
        childrenNumber = parcel.readInt()
        startDate = parcel.readDate()
        endDate = parcel.readDate()
        // If createTypedArrayList returns null, babies stays empty; assigning through the setter
        // also links the parcelled babies to this pregnancy.
        babies = RealmList<Baby>().apply { parcel.createTypedArrayList(Baby.CREATOR)?.let { addAll(it) } }
    }

    /**
     * Serializes the pregnancy; blank baby names are sent as null.
     */
    @Throws(JsonProcessingException::class, JSONException::class)
    fun toJson() : JSONObject {

        // Mutates the babies themselves before serializing, so a whitespace-only name such as "  "
        // becomes null on the object too, while non-blank names are kept untrimmed.
        babies.forEach { pregBaby ->
            if (pregBaby.name != null && pregBaby.name!!.trim().isNotEmpty()) {
                pregBaby.name = pregBaby.name
            } else {
                pregBaby.name = null
            }
        }

        val json = JSONObject(JsonParser.mMapper.writeValueAsString(this))
        json.removeRealmFields()

        try {
            // Babies without an id (0) are sent without the id field.
            val babiesArray : JSONArray = json.getJSONArray("babies")
            // With an empty array the range is 0..-1, so the loop body never runs.
            for (childPos in 0..(babiesArray.length() - 1)) {
                val baby = babiesArray.getJSONObject(childPos)
                // getLong throws when a baby has no id, which jumps to the catch and leaves any
                // later babies unchecked.
                if ( baby.getLong("id") == 0L ) {
                    baby.remove("id")
                }
            }
        } catch (ignored: JSONException) {
            // The babies array or one of its ids is missing; the JSON is returned as is
        }
        return json
    }

    /**
     * Joins the babies' names with the localized 'and' word.
     *
     * @param context Context : To pull the translatable stringResource of the 'and' delimiter
     * @return The babies' names for display.
     */
    @JsonIgnore
    fun displayBabiesNames(context : Context): String {
        // Null names are handed to the extension as they stand; only the final separator is
        // localized.
        return babies.map { baby -> baby.name }.joinToString(
            lastSeparator = " ${context.getString(R.string.timeline_progress_data_and)} "
        )
    }

    /**
     * One of the babies should be good enough to consider the pregnancy as over
     */
    @get:JsonIgnore
    val isBorn : Boolean get() {
        // Returns at the first born baby; a pregnancy with no babies is never born.
        babies.forEach { baby ->
            if (baby.isBorn) return true
        }
        return false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeDate(presumedBirthdate)
        parcel.writeDate(lastPeriodsDate)
        parcel.writeInt(childrenNumber)
        parcel.writeDate(startDate)
        parcel.writeDate(endDate)
        parcel.writeTypedList(babies)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun currentPregnancy() : Pregnancy? {
            val user = User.currentUser()
            // A pregnancy counts as current only if no baby is born and a presumed birthdate is
            // set; with no current user the result is null.
            user?.pregnancies?.forEach { pregnancy ->
                if (!pregnancy.isBorn && pregnancy.presumedBirthdate != null) {
                    return pregnancy
                }
            }
            return null
        }

        /**
         * Finds the current user's pregnancy that contains the given baby.
         */
        @JvmStatic
        fun findForBaby(baby: Baby) : Pregnancy? {
            val user = User.currentUser()
            user?.pregnancies?.forEach { pregnancy ->
                pregnancy.babies.forEach { pregnancyBaby ->
                    if (pregnancyBaby.id == baby.id) {
                        return pregnancy
                    }
                }
            }

            return null
        }

        /**
         * Finds the current user's pregnancy that contains the selected baby.
         */
        @JvmStatic
        fun selectedBabyPregnancy() : Pregnancy? {
            val user = User.currentUser()
            user?.pregnancies?.forEach { pregnancy ->
                pregnancy.babies.forEach { baby ->
                    if (baby.id == SharedPrefs.selectedBabyId) {
                        return pregnancy
                    }
                }
            }

            return null
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Pregnancy> {
            override fun createFromParcel(parcel: Parcel): Pregnancy {
                return Pregnancy(parcel)
            }

            override fun newArray(size: Int): Array<Pregnancy?> {
                return arrayOfNulls(size)
            }
        }
    }

}
