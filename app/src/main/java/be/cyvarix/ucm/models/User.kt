/*
 * Models the signed-in user as a Realm row that is also turned into JSON with the shared Jackson
 * mapper and passed between components as a Parcelable. Password fields are marked @Ignore, so
 * they never reach Realm and live only on the instance, in parcels and in toJson output.
 * currentUser reads the stored User and returns a detached copy, so callers can change it without
 * a write transaction.
 */
package be.cyvarix.ucm.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.extensions.removeRealmFields
import be.cyvarix.ucm.extensions.safeRemove
import be.cyvarix.ucm.features.account.ProfessionalStatus
import be.cyvarix.ucm.interfaces.readDate
import be.cyvarix.ucm.interfaces.writeDate
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.utils.AppUtils
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 *The user model
 */
open class User() : RealmObject(), Parcelable {
    @PrimaryKey
    var id: Long = 0
    var professionalStatus: String? = null
    var email: String? = null
    var firstname: String? = null
    var lastname: String? = null
    @JsonProperty("zipcode")
    var postCode: String? = null
    var countryCode: String? = null
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @JsonProperty("user_birthdate")
    var birthDate: Date? = null
    var phoneNumber: String? = null
    @Ignore
    var currentPassword: String? = null
    @Ignore
    var password: String? = null
    @Ignore
    var passwordConfirmation: String? = null
    @Ignore
    var passwordGenerated: String? = null
    var pregnancies = RealmList<Pregnancy>()
    var facebookUserId: String? = null
    var facebookToken: String? = null

    /**
     * Loads the password from AppUtils.getCreds on the first call and keeps it on the field. Later
     * calls skip the lookup, even if the stored credentials change.
     */
    fun getPassword(context: Context): String? {
        if (password == null) {
            this.password = AppUtils.getCreds(context)
        }
        return password
    }

    /**
     * Derived from professionalStatus, not the backing field. The getter upper-cases the stored
     * string and looks up the enum constant, giving null when the string is null or matches no
     * constant. The setter writes the constant's lower-case name back, so the two stay in step.
     */
    @JsonIgnore
    @Ignore
    var professionalStatusEnum: ProfessionalStatus? = null
        get() {
            return try {
                ProfessionalStatus.valueOf(professionalStatus!!.toUpperCase())
            } catch (e: Exception) {
                null
            }
        }
        set(professionalStatus) {
            field = professionalStatus
            this.professionalStatus = professionalStatus?.name?.toLowerCase()
        }

    fun toJson(): JSONObject {
        val userObject = JSONObject(JsonParser.mMapper.writeValueAsString(this))
        userObject.removeRealmFields()
        // Password keys are dropped only when both currentPassword and password are null. If
        // either is set, all four keys are left as serialized.
        if (this.currentPassword == null && this.password == null) {
            userObject.safeRemove("current_password")
            userObject.safeRemove("password")
            userObject.safeRemove("password_confirmation")
            userObject.safeRemove("password_generated")
        }
        if (facebookToken != null) {
            userObject.safeRemove("facebook_token")
        }
        // The nested pregnancy list is flattened to the first pregnancy's fields. With no
        // pregnancies, getOrNull gives null, and JSONObject.put with a null value removes the key
        // instead of writing null.
        userObject.safeRemove("pregnancies")
        userObject.put("children_number", this.pregnancies.getOrNull(0)?.childrenNumber)
        // Locale.ENGLISH keeps the yyyy-MM-dd output in ASCII digits whatever the device locale.
        userObject.put("presumed_birthdate", this.pregnancies.getOrNull(0)?.presumedBirthdate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(it) })
        return userObject
    }

    // Parceling
    constructor(parcel: Parcel) : this() {
        // Read order must match writeToParcel exactly. id and passwordGenerated are not parceled
        // and stay at their defaults.
        professionalStatus = parcel.readString()
        email = parcel.readString()
        firstname = parcel.readString()
        lastname = parcel.readString()
        postCode = parcel.readString()
        countryCode = parcel.readString()
        currentPassword = parcel.readString()
        password = parcel.readString()
        passwordConfirmation = parcel.readString()
        facebookUserId = parcel.readString()
        facebookToken = parcel.readString()
        phoneNumber = parcel.readString()
        birthDate = parcel.readDate()
        pregnancies = RealmList()
        // A null list from the parcel leaves pregnancies as the new empty RealmList.
        parcel.createTypedArrayList(Pregnancy.CREATOR)?.let { pregnancies.addAll(it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(professionalStatus)
        parcel.writeString(email)
        parcel.writeString(firstname)
        parcel.writeString(lastname)
        parcel.writeString(postCode)
        parcel.writeString(countryCode)
        parcel.writeString(currentPassword)
        parcel.writeString(password)
        parcel.writeString(passwordConfirmation)
        parcel.writeString(facebookUserId)
        parcel.writeString(facebookToken)
        parcel.writeString(phoneNumber)
        parcel.writeDate(birthDate)
        parcel.writeTypedList(pregnancies)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun currentUser(): User? {
            // use closes the default Realm once the lookup returns. The result stays readable
            // because the other overload returns a detached copy.
            Realm.getDefaultInstance().use { realm -> return currentUser(realm) }
        }

        @JvmStatic
        fun currentUser(realm: Realm): User? {
            // findFirst has no sort, so with several User rows this query does not fix which one
            // comes back. copyFromRealm returns an unmanaged copy whose edits do not touch the
            // database.
            return realm.where(User::class.java).findFirst()?.let { realm.copyFromRealm(it) }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(parcel)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toString(): String {
        return "User(id=$id, professionalStatus=$professionalStatus, email=$email, firstname=$firstname, " +
                "lastname=$lastname, postCode=$postCode, countryCode=$countryCode, birthDate=$birthDate, " +
                "phoneNumber=$phoneNumber, currentPassword=$currentPassword, password=$password, " +
                "passwordConfirmation=$passwordConfirmation, passwordGenerated=$passwordGenerated, " +
                "pregnancies=$pregnancies, facebookUserId=$facebookUserId, facebookToken=$facebookToken)"
    }


}
