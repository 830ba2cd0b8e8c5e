/*
 * Advantage is stored in Realm and read from JSON by Jackson, with the JSON "body" field filling
 * content. As a timeline entry, its shown date comes from createdAt through the interface's
 * displayDate(Date?). The no-argument displayDate formats updatedAt instead.
 */
package be.cyvarix.ucm.models

import be.cyvarix.ucm.interfaces.Media
import be.cyvarix.ucm.interfaces.TimeLineEntry

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.text.DateFormat
import java.util.Date
import java.util.Locale

open class Advantage : RealmObject(), Media, TimeLineEntry {

	@PrimaryKey
	override var id: Long = 0

	@JsonProperty("body")
	override var content: String? = null

	var createdAt: Date? = null


	var deletedAt: Date? = null

	override var distanceType: String? = null


	var endDate: Date? = null

	override var teaser: String? = null

	override var title: String? = null

	var updatedAt: Date? = null

	override var media: String? = null

	override var mediaName: String? = null

	override var mediaType: String? = null

	override var mediaMedium: String? = null

	override var mediaVideo: String? = null

	var startDate: Date? = null

	/**
	 * Derived value taken from the Media default, so JsonIgnore keeps it out of JSON.
	 */
	@get:JsonIgnore
	override val isVideo: Boolean
		get() = super<Media>.isVideo

    /**
     * The setter discards every assigned value, and the getter recomputes from createdAt on each
     * read.
     */
    override var displayedDate: String?
        get() = displayDate(createdAt)
        set(value) {}

    public override val listitemImageResource: Int
        get() = 0

    /**
     * This overload formats updatedAt in the short locale date style and returns an empty string
     * when updatedAt is null.
     */
    fun displayDate(): String {

        if (updatedAt != null) {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(updatedAt)
        } else {
            return ""
        }
    }
}
