/*
 * Models a timeline entry for an article or event, bound from JSON. Its contentType string decides
 * which icon it shows, how its date text is built and whether that date appears in the timeline.
 */
package be.cyvarix.ucm.models

import be.cyvarix.ucm.R
import be.cyvarix.ucm.interfaces.TimeLineEntry
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

class PromotionalContent : TimeLineEntry {

    override var id: Long = 0
    override var title: String? = null

    @JsonProperty("body")
    override var content: String? = null
    override var teaser: String? = null
    var titleFr: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var publicationStartDate: Date? = null
    var publicationEndDate: Date? = null
    var contentType: String? = null
    var eventPlace: String? = null
    var eventStartDate: Date? = null
    var eventEndDate: Date? = null
    override var distanceType: String? = null

    override val listitemImageResource: Int get() {
        // Only "events" gets the event icon; "articles", null or any other value gets the news
        // icon.
        return if (contentType == TYPE_EVENT) R.drawable.ic_timeline_event else R.drawable.ic_timeline_news
    }

    override var displayedDate: String?
        get() = if (contentType == TYPE_EVENT) {
            displayRangeDates(eventStartDate, eventEndDate)
        } else {
            displayDate(publicationStartDate)
        }
        set(value) {}

    override fun shouldDisplayDateInTimeline(): Boolean {
        return contentType == TYPE_EVENT
    }

    companion object {
        /**
         * Compared against contentType as exact string matches.
         */
        const val TYPE_ARTICLE = "articles"
        const val TYPE_EVENT = "events"
    }
}
