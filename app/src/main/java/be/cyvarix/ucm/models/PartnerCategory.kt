/*
 * Describes a partner category that Realm stores under a string id, that Jackson fills from JSON,
 * and that Android parcels, including inside Partner. Equality and hashing use name rather than
 * the id key, and toString shows the name, or an empty string when the name is null.
 */
package be.cyvarix.ucm.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PartnerCategory() : RealmObject(),
        Parcelable {
    @PrimaryKey
    var id: String = ""
    var name: String? = null
    @JsonProperty("image_url")
    var imageUrl: String? = null
    /**
     * Jackson skips this field, so it keeps its default of true unless it is set locally. It is
     * still parceled as a byte.
     */
    @JsonIgnore
    var isShown: Boolean = true
    var shortName: String? = null

    override fun toString(): String {
        return name ?: ""
    }

    /**
     * Two categories with the same name are equal even when their ids differ, and two with null
     * names are equal too. hashCode also follows name, so it stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is PartnerCategory && name == other.name
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    constructor(parcel: Parcel) : this() {
        // readString can return null, so an empty string is used instead to keep id non-null.
        id = parcel.readString()?:""
        name = parcel.readString()
        imageUrl = parcel.readString()
        // The boolean travels as one byte: 1 for true and 0 for false. Any nonzero byte reads back
        // as true.
        isShown = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeByte(if (isShown) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PartnerCategory> = object : Parcelable.Creator<PartnerCategory> {
            override fun createFromParcel(parcel: Parcel): PartnerCategory {
                return PartnerCategory(parcel)
            }

            override fun newArray(size: Int): Array<PartnerCategory?> {
                return arrayOfNulls(size)
            }
        }
        const val DESKTOP_MC = "desktop_mc"
        const val DESKTOP_CAMILLE = "desktop_camille"
    }
}
