package be.cyvarix.ucm.interfaces

import android.os.Parcel
import android.os.Parcelable

interface KParcelable : Parcelable {

    /**
     * Reports no special contents such as file descriptors; implementers only write writeToParcel.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int)
}
