/*
 * Stores a media file path and MIME type as a Realm row that can also travel through a Parcel.
 * Only these two values survive parceling; id, mediaName and mediaVideo keep their defaults.
 */
package be.cyvarix.ucm.models

import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.interfaces.Media
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UCMFile : RealmObject, Media, Parcelable {
    // Constructors

    constructor() {

    }


    /**
     * Both media and mediaMedium get the same path, so either field leads to the file.
     */
    constructor(filePath: String?, mimeType:String?) {
        this.mediaMedium = filePath
        this.media = filePath
        this.mediaType = mimeType
    }


    // Properties
    @PrimaryKey
    var id: Long? = 0
    override var media: String? = null
    override var mediaMedium: String? = null

    override var mediaName: String? = null
    override var mediaType: String? = null

    override var mediaVideo: String? = null

    // Parcelable

    constructor(source: Parcel) : this() {
        // Reads must follow the order used in writeToParcel; mediaMedium is rebuilt from media
        // rather than read from the parcel.
        media = source.readString()
        mediaType = source.readString()
        mediaMedium = media
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(media)
        parcel.writeString(mediaType)
    }

    override fun describeContents(): Int {
        return 0
    }
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UCMFile> = object : Parcelable.Creator<UCMFile> {
            override fun createFromParcel(source: Parcel): UCMFile = UCMFile(source)
            override fun newArray(size: Int): Array<UCMFile?> = arrayOfNulls(size)
        }

    }




}
