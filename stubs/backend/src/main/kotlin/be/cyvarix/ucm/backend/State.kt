/*
 * Stand-in for the app's REST backend, which can't be had here: the server's in-memory state (users,
 * sign-in tokens, pregnancies, babies, notes, events, personal checklist items, week measurements,
 * opt-in answers, forms, contact messages, push tokens, uploaded files) and the seed content read from
 * seed.json beside it. Backend.kt serves it over HTTP.
 */
package be.cyvarix.ucm.backend

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/** A text in French and German, keyed "fr" and "de". */
typealias Text = Map<String, String>

fun Text?.l(locale: String): String? = this?.let { it[locale] ?: it["fr"] }

class User(val id: Long, var email: String, var password: String?) {
    var firstname: String? = null
    var lastname: String? = null
    var zipcode: String? = null
    var countryCode: String? = null
    var birthdate: LocalDate? = null
    var phoneNumber: String? = null
    var professionalStatus: String? = null
    var facebookToken: String? = null
    var facebookUserId: String? = null
    val optIns = mutableMapOf<Long, Boolean>()
    val pushTokens = mutableSetOf<String>()
}

class Pregnancy(val id: Long, val userId: Long, var presumedBirthdate: LocalDate?)
class Baby(val id: Long, var pregnancyId: Long, var firstname: String?, var birthdate: LocalDate?)
class Upload(val path: String, val name: String, val type: String, val bytes: ByteArray)

class Note(val id: Long, val userId: Long, val createdAt: Instant) {
    var content: String? = null
    var babyIds: List<Long> = listOf()
    var pregnancyId: Long? = null
    var updatedAt: Instant = createdAt
    var media: Upload? = null
}

class Event(val id: Long, val userId: Long, val createdAt: Instant) {
    var title: String? = null
    var start: Instant = createdAt
    var end: Instant? = null
    var place: String? = null
    var allDay = false
    var calendarRecordId: Long? = null
    var babyIds: List<Long> = listOf()
    var pregnancyId: Long? = null
    var updatedAt: Instant = createdAt
}

class Element(val id: Long, val checklistId: Long, val userId: Long, var body: String, var checked: Boolean, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
}

class Measures(val id: Long, var items: List<Map<String, String>> = listOf(), var image: Upload? = null)

class SCategory(val id: Long, val name: Text, val parentId: Long? = null, val updatedAt: String)
class SArticle(val id: Long, val categoryId: Long, val subCategoryId: Long? = null, val stage: String? = null, val week: Int? = null,
               val title: Text, val teaser: Text, val body: Text, val color: String, val createdAt: String, val updatedAt: String,
               val timeline: Boolean = true)
class SProgress(val first: Int, val last: Int, val idBase: Long, val title: Text, val teaser: Text, val body: Text, val color: String,
                val growth: List<List<Double>>)
class SPromotion(val id: Long, val contentType: String, val title: Text, val teaser: Text, val body: Text,
                 val publicationStartDays: Long, val publicationDays: Long,
                 val eventPlace: String? = null, val eventStartDays: Long? = null, val eventHours: Long? = null)
class SAdvantage(val id: Long, val title: Text, val teaser: Text, val body: Text, val color: String, val startDays: Long, val endDays: Long)
class SElement(val id: Long, val body: Text)
class SChecklist(val id: Long, val title: Text, val teaser: Text, val updatedAt: String, val elements: List<SElement>)
class SPartnerCategory(val id: String, val name: Text, val shortName: Text, val color: String)
class SPartner(val id: Long, val name: String, val categoryId: String, val street: String, val streetNumber: String, val zipcode: Int,
               val locality: String, val lat: Double, val lon: Double, val phoneNumber: String?, val email: String?, val businessHours: String?)
class SOptIn(val id: Long, val title: Text)

class Seed(val categories: List<SCategory>, val articles: List<SArticle>, val progress: Map<String, SProgress>,
           val promotions: List<SPromotion>, val advantages: List<SAdvantage>, val checklists: List<SChecklist>,
           val partnerCategories: List<SPartnerCategory>, val partners: List<SPartner>, val optIns: List<SOptIn>,
           val pages: Map<String, Text>, val messages: Map<String, Text>)

class State(val seed: Seed) {
    private var lastId = 10_000L
    fun newId() = ++lastId
    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
    fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

    val users = linkedMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val resetTokens = mutableMapOf<String, Long>()
    val pregnancies = linkedMapOf<Long, Pregnancy>()
    val babies = linkedMapOf<Long, Baby>()
    val notes = linkedMapOf<Long, Note>()
    val events = linkedMapOf<Long, Event>()
    val elements = linkedMapOf<Long, Element>()
    /** Ticks of the seed checklist items, by user and item id. */
    val ticks = mutableMapOf<Pair<Long, Long>, Boolean>()
    /** Week measurements and picture, by user and progress entry id. */
    val measures = mutableMapOf<Pair<Long, Long>, Measures>()
    val forms = mutableListOf<Map<String, Any?>>()
    val contacts = mutableListOf<Map<String, Any?>>()
    val uploads = mutableMapOf<String, Upload>()

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun pregnanciesOf(user: User) = pregnancies.values.filter { it.userId == user.id }
    fun babiesOf(pregnancy: Pregnancy) = babies.values.filter { it.pregnancyId == pregnancy.id }
    fun message(key: String, locale: String) = seed.messages[key].l(locale) ?: key

    companion object {
        val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)

        fun load() = State(State::class.java.getResourceAsStream("/seed.json")!!.use { mapper.readValue<Seed>(it) })
    }
}
