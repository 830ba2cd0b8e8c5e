/*
 * Keeps a signup's details as a Realm row keyed by id and also passes them between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel are a pair: writeToParcel
 * writes id, the five strings and type, and the constructor reads them back in the same order.
 * CREATOR rebuilds objects through that constructor.
 */
package be.cyvarix.ucm.features.account.signup

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class SignupInfos() : RealmObject(), Parcelable {

    // Not stored in Realm, but still written to the parcel
    @Ignore
    var password: String? = null

    @PrimaryKey
    var id: Long = 0

    var email: String? = null
    var firstname: String? = null
    var lastname: String? = null

    var phoneNumber: String? = null

    var type: Int = 0

    /**
     * The reads must follow writeToParcel's order exactly, because a Parcel carries no field
     * names; swapping two readString calls would silently put email into firstname, for example.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        email = parcel.readString()
        firstname = parcel.readString()
        lastname = parcel.readString()
        password = parcel.readString()
        phoneNumber = parcel.readString()
        type = parcel.readInt()
    }

    /**
     * All seven fields are parcelled, type last.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(email)
        parcel.writeString(firstname)
        parcel.writeString(lastname)
        parcel.writeString(password)
        parcel.writeString(phoneNumber)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SignupInfos> {
        @JvmStatic
        override fun createFromParcel(parcel: Parcel): SignupInfos = SignupInfos(parcel)

        @JvmStatic
        override fun newArray(size: Int): Array<SignupInfos?> = arrayOfNulls(size)
    }
}
