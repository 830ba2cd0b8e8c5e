package be.cyvarix.ucm.models

import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.interfaces.readDate
import be.cyvarix.ucm.interfaces.writeDate
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Baby() : RealmObject(), Parcelable {
    @PrimaryKey
    var id: Long = 0

    // Lazily looked up from the stored pregnancies when not set
    @JsonIgnore
    @Ignore
    var pregnancy: Pregnancy? = null
        get() {
            // A null lookup result is not cached, so every access repeats the search until a
            // pregnancy is found.
            if (field == null)
                field = Pregnancy.findForBaby(this)
            return field
        }

    @JsonProperty("firstname")
    var name: String? = null

    @JsonIgnore
    var gender: String? = null

    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    var birthdate: Date? = null

    /**
     * Fields must be read in exactly the order writeToParcel writes them (id, name, gender,
     * birthdate), or values land in the wrong properties. The pregnancy, which parcels its babies,
     * is not parcelled: the getter finds it again.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        name = parcel.readString()
        gender = parcel.readString()
        birthdate = parcel.readDate()
    }

    val isBorn: Boolean
        get() = birthdate != null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(gender)
        parcel.writeDate(birthdate)
    }

    /**
     * Equality and hashCode depend only on id, so two instances with the same id match even when
     * their other fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Baby

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Baby> {
            override fun createFromParcel(source: Parcel): Baby {
                return Baby(source)
            }

            override fun newArray(size: Int): Array<Baby?> {
                return arrayOfNulls(size)
            }
        }
    }
}
