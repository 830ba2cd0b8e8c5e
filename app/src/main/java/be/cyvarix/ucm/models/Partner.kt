/*
 * Holds one partner record that Realm stores under its id key, that Jackson fills from JSON, and
 * that Android passes between components as a Parcelable. The JsonProperty annotations map
 * snake_case JSON keys to the camelCase fields. The parcel constructor and writeToParcel must
 * handle the fields in the same order. Equality and hashing look only at id.
 */
package be.cyvarix.ucm.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonProperty

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Partner() : RealmObject(),
        Parcelable {
    /**
     * Realm primary key. equals and hashCode compare only this value, so two instances with the
     * same id are equal even when other fields differ.
     */
    @PrimaryKey
    var id: Long = 0
    var street: String? = null
    @JsonProperty("street_number")
    var streetNumber: String? = null
    var zipcode: Int? = null
    var locality: String? = null
    var category: PartnerCategory? = null
    var email: String? = null
    var name: String? = null
    var active: Boolean? = null
    var lat: Double? = null
    var lon: Double? = null
    @JsonProperty("phone_number")
    var phoneNumber: String? = null
    @JsonProperty("business_hours")
    var businessHours: String? = null
    @JsonProperty("creative_user_id")
    var creativeUserId: Long? = null
    @JsonProperty("modification_user_id")
    var modificationUserId: Long? = null
    @JsonProperty("deactivation_user_id")
    var deactivationUserId: Long? = null
    @JsonProperty("disabled_at")
    var disabledAt: String? = null
    @JsonProperty("created_at")
    var createdAt: String? = null
    @JsonProperty("updated_at")
    var updatedAt: String? = null
    /**
     * This field is non-null with a default of 0f, so it is parceled with writeFloat rather than
     * writeValue.
     */
    var distance: Float = 0f

    /**
     * Rebuilds a Partner from a parcel written by writeToParcel. A parcel carries no field names,
     * so each read must come in the same order as its write. Swapping two reads would shift every
     * later value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        street = parcel.readString()
        // readValue pairs with writeValue, which stores a type tag, so a null boxed value survives
        // the round trip. The safe cast leaves the field null in that case.
        streetNumber = parcel.readValue(String::class.java.classLoader) as? String
        zipcode = parcel.readValue(Int::class.java.classLoader) as? Int
        locality = parcel.readString()
        // The nested category is rebuilt through PartnerCategory's own parcel constructor, which
        // reads the fields written by its writeToParcel.
        category = parcel.readParcelable(PartnerCategory::class.java.classLoader)
        // name is read before email, which matches the write order rather than the order of the
        // field declarations.
        name = parcel.readString()
        email = parcel.readString()
        active = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        lat = parcel.readValue(Double::class.java.classLoader) as? Double
        lon = parcel.readValue(Double::class.java.classLoader) as? Double
        phoneNumber = parcel.readString()
        businessHours = parcel.readString()
        creativeUserId = parcel.readValue(Long::class.java.classLoader) as? Long
        modificationUserId = parcel.readValue(Long::class.java.classLoader) as? Long
        deactivationUserId = parcel.readValue(Long::class.java.classLoader) as? Long
        disabledAt = parcel.readString()
        createdAt = parcel.readString()
        updatedAt = parcel.readString()
        distance = parcel.readFloat()
    }

    /**
     * Writes the fields in exactly the order the parcel constructor reads them. Nullable numbers
     * and booleans go through writeValue, and strings through writeString, so null is kept in both
     * cases.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(street)
        parcel.writeValue(streetNumber)
        parcel.writeValue(zipcode)
        parcel.writeString(locality)
        parcel.writeParcelable(category, flags)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeValue(active)
        parcel.writeValue(lat)
        parcel.writeValue(lon)
        parcel.writeString(phoneNumber)
        parcel.writeString(businessHours)
        parcel.writeValue(creativeUserId)
        parcel.writeValue(modificationUserId)
        parcel.writeValue(deactivationUserId)
        parcel.writeString(disabledAt)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeFloat(distance)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The check goes from identity, to exact runtime class, to id. An instance of a subclass is
     * therefore never equal to a plain Partner.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Partner

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Partner> = object : Parcelable.Creator<Partner> {
            override fun createFromParcel(parcel: Parcel): Partner {
                return Partner(parcel)
            }

            override fun newArray(size: Int): Array<Partner?> {
                return arrayOfNulls(size)
            }
        }
    }
}
