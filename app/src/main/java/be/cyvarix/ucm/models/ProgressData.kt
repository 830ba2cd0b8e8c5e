/*
 * Models one week of progress as a timeline entry that Jackson fills from JSON and that shows an
 * image with a title built from the week number. For baby-age entries the title also uses the name
 * of the currently selected baby, looked up in Realm. The object can also be passed as a
 * Parcelable. The two nested types, UserImage and UserProgressData, each write their fields to the
 * parcel in a fixed order that their CREATOR reads back in the same order.
 */
package be.cyvarix.ucm.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.interfaces.Media
import be.cyvarix.ucm.interfaces.TimeLineEntry
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.Realm
import java.util.Date

/**
 * Timeline entry for one week; only its id, week number and the user's measurements survive
 * parcelling, the other fields come back with their defaults.
 */
open class ProgressData : TimeLineEntry, Media, Parcelable {
    override var id: Long = 0

    override var title: String? = null

    /**
     * Maps the JSON key "body" onto content.
     */
    @JsonProperty("body")
    override var content: String? = null

    override var teaser: String? = null

    override var distanceType: String? = null

    var createdAt: Date? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var deletedAt: Date? = null
    var updatedAt: Date? = null

    override var media: String? = null

    override var mediaName: String? = null
    override var mediaType: String? = null
    override var mediaMedium: String? = null
    override var mediaVideo: String? = null
    var userImage: UserImage? = null
    var babyAge: Boolean? = null
    var weekNumber: Int = 0
    var babySize: String? = null
    var babyWeight: String? = null
    var babies: List<String> = listOf()

    /**
     * Fed from the JSON array "user_progress_data"; an empty list means no measurements have been
     * recorded for this week.
     */
    @JsonProperty(value = "user_progress_data")
    var userProgressDatas: List<UserProgressData> = listOf()
    var growingLabel: String? = null

    /**
     * The field: target puts the annotation on the backing field, so Jackson binds this key to the
     * field directly.
     */
    @field:JsonProperty(value = "should_mask_growing_informations")
    var hideGrowingInfos: Boolean = false

    /**
     * Reads the selected baby id from SharedPrefs and loads that Baby from Realm to use its name.
     * For example, babyAge true with weekNumber 3 uses the plural baby-age format with 3 and the
     * name, while weekNumber 1 uses the singular format. When no baby matches, null is passed as
     * the name argument.
     */
    override fun displayTitle(context: Context): String {
        val selectedBabyId = SharedPrefs.selectedBabyId
        var baby: Baby? = null
        // use closes the Realm after the query, so copyFromRealm detaches the Baby first; a
        // managed object could not be read once its Realm is closed.
        Realm.getDefaultInstance().use { realm ->
            baby = realm.where(Baby::class.java).equalTo("id", selectedBabyId).findFirst()?.let { realm.copyFromRealm(it) }
        }
        // babyAge is nullable, so the baby-age formats apply only when it is explicitly true;
        // false and null fall through to the plain week format.
        return if (babyAge == true) {
            context.resources
                .getString((if (weekNumber > 1) R.string.timeline_title_baby_age_format_plural else R.string.timeline_title_baby_age_format),
                    weekNumber, baby?.name)
        } else {
            context.resources
                .getString(R.string.timeline_title_week_format, weekNumber)
        }
    }

    /**
     * Derived from updatedAt; the setter discards whatever is assigned.
     */
    override var displayedDate: String?
        get() = displayDate(updatedAt)
        set(value) {}

    /**
     * Exposes only the first entry of userProgressDatas, or null when the list is empty;
     * JsonIgnore keeps it out of serialization.
     */
    @get:JsonIgnore
    val userProgressData: UserProgressData?
        get() = userProgressDatas.firstOrNull()

    /**
     * Kept out of serialization while still returning the interface's own value.
     */
    @get:JsonIgnore
    override val isVideo: Boolean
        get() = super.isVideo

    override val listitemImageResource: Int get() {
        return R.drawable.ic_baby_single_vector
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the long, then the int, then the typed list; createFromParcel must read them back in
     * exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(weekNumber)
        dest.writeTypedList(userProgressDatas)
    }

    data class UserImage(val medium: String?,
                         val thumb: String?,
                         val high: String?) : Parcelable {

        override fun describeContents() = 0

        /**
         * Writes medium, thumb, high, which is the order createFromParcel passes them to the
         * constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(medium)
            writeString(thumb)
            writeString(high)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserImage> = object : Parcelable.Creator<UserImage> {
                override fun createFromParcel(source: Parcel): UserImage {
                    return UserImage(source.readString(), source.readString(), source.readString())
                }

                override fun newArray(size: Int): Array<UserImage?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    data class UserProgressData(val id: Long,
                                val babySize: String?,
                                val babyWeight: String?,
                                val motherWeight: String?,
                                val coParentWeight: String?,
                                val babyNumber: Int) : Parcelable {

        override fun describeContents() = 0

        /**
         * The field order here must stay in step with the reads in CREATOR below, ending with the
         * int babyNumber.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeLong(id)
            writeString(babySize)
            writeString(babyWeight)
            writeString(motherWeight)
            writeString(coParentWeight)
            writeInt(babyNumber)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserProgressData> = object : Parcelable.Creator<UserProgressData> {
                override fun createFromParcel(source: Parcel): UserProgressData {
                    return UserProgressData(
                            source.readLong(),
                            source.readString(),
                            source.readString(),
                            source.readString(),
                            source.readString(),
                            source.readInt()
                    )
                }

                override fun newArray(size: Int): Array<UserProgressData?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProgressData> = object : Parcelable.Creator<ProgressData> {
            override fun createFromParcel(source: Parcel): ProgressData {
                return ProgressData().apply {
                    id = source.readLong()
                    weekNumber = source.readInt()
                    // Falls back to an empty list when the parcel yields null, so the list
                    // property is never null.
                    userProgressDatas = source.createTypedArrayList(UserProgressData.CREATOR) ?: listOf()
                }
            }

            override fun newArray(size: Int): Array<ProgressData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
