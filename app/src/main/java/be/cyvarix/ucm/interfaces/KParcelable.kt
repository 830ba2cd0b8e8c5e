package be.cyvarix.ucm.interfaces

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

interface KParcelable : Parcelable {

    /**
     * Reports no special contents such as file descriptors; implementers only write writeToParcel.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int)
}

// A null date is written as -1, which no stored date uses.
fun Parcel.writeDate(date: Date?) = writeLong(date?.time ?: -1L)

fun Parcel.readDate(): Date? = readLong().let { if (it == -1L) null else Date(it) }
