/*
 * Holds one article as a Realm record that Jackson can also fill from JSON, and exposes it through
 * the timeline and media interfaces. Category labels are resolved against a Realm: a set
 * categoryId or subCategoryId is looked up as an ArticleCategory row, otherwise the plain category
 * strings are used. The no-argument displayCategories opens and closes the default Realm itself,
 * while the other lookups use a Realm from the caller.
 */
package be.cyvarix.ucm.models

import androidx.annotation.DrawableRes

import be.cyvarix.ucm.R
import be.cyvarix.ucm.interfaces.Media
import be.cyvarix.ucm.interfaces.TimeLineEntry

import com.fasterxml.jackson.annotation.JsonProperty

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

import java.text.DateFormat
import java.util.Date
import java.util.Locale

open class Article : RealmObject(), TimeLineEntry, Media {

    /**
     * Recomputed from updatedAt on each read; the setter discards any assigned value.
     */
    override var displayedDate: String?
        get() = displayDate(updatedAt)
        set(_) {}

    @PrimaryKey
    override var id: Long = 0

    override var title: String? = null
    @JsonProperty("week_number_or_baby_age")
    var babyAgeWeeks: Int? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var category: String? = null
    var subCategory: String? = null
    var categoryId: Long? = null
    var subCategoryId: Long? = null
    var titleFr: String? = null
    @JsonProperty("body")
    override var content: String? = null
    override var teaser: String? = null
    var active: Boolean = true
    var disabledAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var deletedAt: Date? = null

    /**
     * Inverse link that Realm fills with every ArticleCategory whose articles list holds this
     * article; it cannot be assigned.
     */
    @LinkingObjects("articles")
    val categories: RealmResults<ArticleCategory>? = null

    override var mediaType: String? = null
    override var mediaName: String? = null
    override var mediaMedium: String? = null
    override var mediaVideo: String? = null
    override var media: String? = null
    override var distanceType: String? = null

    @JsonProperty("source_medium")
    var thumbPath: String? = null

    var timeline: Boolean = true

    @get:DrawableRes
    override val listitemImageResource: Int get() {
        return R.drawable.ic_timeline_article
    }

    /**
     * Formats updatedAt as a short date in the default locale, or returns an empty string when it
     * is null.
     */
    fun displayDate(): String {
        if (updatedAt != null) {
            return DateFormat.getDateInstance(
                    DateFormat.SHORT,
                    Locale.getDefault()
            ).format(updatedAt)
        }
        return ""
    }

    fun displayCategories(): String {
        // use closes the Realm even though the result is returned from inside the block.
        Realm.getDefaultInstance().use { realm ->
            return displayCategories(realm)
        }
    }

    fun displayCategories(realm: Realm): String {
        var ret = categoryName(realm)

        // An empty sub-category name leaves only the separator, which is then dropped: Health with
        // no sub-category gives Health, while Health and Sleep give Health / Sleep.
        val sub = " / " + subCategoryName(realm)
        ret += if (sub == " / ") {
            ""
        } else {
            sub
        }

        return ret
    }

    fun categoryName(realm: Realm): String {
        // If the id is set but no row matches, the name is empty rather than falling back to the
        // category string.
        return if (categoryId != null) {
            realm.where(ArticleCategory::class.java)
                    .equalTo("id", categoryId)
                    .findFirst()
                    ?.name
                    .orEmpty()
        } else {
            category.orEmpty()
        }
    }

    fun subCategoryName(realm: Realm): String {
        return if (subCategoryId != null) {
            realm.where(ArticleCategory::class.java)
                    .equalTo("id", subCategoryId)
                    .findFirst()
                    ?.name
                    .orEmpty()
        } else {
            subCategory.orEmpty()
        }
    }
}
