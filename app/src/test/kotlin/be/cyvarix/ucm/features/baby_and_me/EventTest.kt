/*
 * Tests events on the timeline with Robolectric. start registers a fake calendar provider under
 * the calendar authority, signs in a unique email and waits for the week view; addEvent opens the
 * event form, starting first if needed. Tests then pick dates and times and create, edit or
 * delete, answering the calendar permission request with permit. They compare this user's backend
 * events with the rows in the fake calendar. The last test checks only an event's JSON.
 */
package be.cyvarix.ucm.features.baby_and_me

import android.Manifest
import android.provider.CalendarContract
import android.widget.EditText
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Event
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

/** J20: events on the timeline, and in the device's calendar when the person allows it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventTest {
    private lateinit var calendar: AppDriver.Calendar
    /**
     * nanoTime makes the email unique, so events of other tests on the shared backend never reach
     * events().
     */
    private val email = "events${System.nanoTime()}@example.be"
    private lateinit var d: AppDriver

    private fun start() {
        // Registered before the app runs, so calendar writes go to this provider.
        calendar = Robolectric.setupContentProvider(AppDriver.Calendar::class.java, CalendarContract.AUTHORITY)
        // permit(false) refuses the permission request, and until waits for the week view.
        d = AppDriver().signIn(email).permit(false).until { shows("Semaine") }
    }

    /**
     * Backend events of this test's user only.
     */
    private fun events() = AppDriver.backend.state.let { s -> s.events.values.filter { it.userId == s.userByEmail(email)!!.id } }

    private fun addEvent(title: String) {
        // Tests that don't call start themselves get it here on their first event.
        if (!::d.isInitialized) start()
        d.click("floatingMenu").click("menu_item_calendar").type("titleEditText", title)
    }

    /** Today in the date field's picker, and [hour]:00 in its time picker. */
    private fun pick(field: String, hour: Int? = null) = d.date(field, time = hour?.let { LocalTime.of(it, 0) })

    @Test
    fun `J20 add, edit and delete an event, in the device calendar too`() {
        addEvent("Rendez-vous Dr Lambert")
        d.type("placeEditText", "Hôpital")
        pick("beginningTimeField", 9)
        pick("endTimeField", 10)
        // Create asks for calendar access, and permit(true) grants it so the event is also written
        // to the calendar.
        d.click("buttonCreate").permit(true).until { shows("Rendez-vous Dr Lambert") }
        val sent = events().single()
        assertEquals("Hôpital", sent.place)
        // The hour is read in the default zone, the one the 9:00 picked in the form was meant in.
        assertEquals(9, sent.start.atZone(TimeZone.getDefault().toZoneId()).hour)
        val row = calendar.events.getValue(sent.calendarRecordId!!)
        assertEquals("Rendez-vous Dr Lambert", row.getAsString(CalendarContract.Events.TITLE))
        assertEquals(TimeZone.getDefault().id, row.getAsString(CalendarContract.Events.EVENT_TIMEZONE))
        // Two reminders: one at the start, and one 1440 minutes (one day) before.
        assertEquals(listOf(0, 1440), calendar.reminders.map { it.getAsInteger(CalendarContract.Reminders.MINUTES) })

        d.click("editButton").type("titleEditText", "Dr Lambert, 2e trimestre").click("buttonCreate").until { shows("Dr Lambert, 2e trimestre") }
        assertEquals("Dr Lambert, 2e trimestre", events().single().title)
        // The row read before the edit now holds the new title, so the edit updated the calendar
        // entry in place.
        assertEquals("Dr Lambert, 2e trimestre", row.getAsString(CalendarContract.Events.TITLE))

        d.click("editButton").click("deleteButton").click("md_buttonDefaultPositive").until { !shows("Dr Lambert") }
        assertTrue(events().isEmpty())
        assertTrue(calendar.events.isEmpty())
        // The event is also gone from the local Realm store.
        assertNull(Realm.getDefaultInstance().use { it.where(Event::class.java).equalTo("id", sent.id).findFirst() })
    }

    @Test
    fun `the form wants a title and a start, an end after the start, and a whole day runs midnight to midnight UTC`() {
        addEvent("")
        d.click("buttonCreate")
        // An incomplete form asks for no permission: no REQUEST_PERMISSIONS intent went out.
        assertTrue(d.outside.none { it.action?.endsWith("REQUEST_PERMISSIONS") == true })
        assertTrue(d.screen().contains(d.app.getString(R.string.forms_error_fill_all_fields)))

        d.type("titleEditText", "Rappel vitamines")
        pick("beginningTimeField", 11)
        pick("endTimeField", 10)
        // An end at 10:00 before a start at 11:00 is flagged on the end field as soon as it is
        // picked.
        assertEquals(d.app.getString(R.string.timeline_event_end_date_error), (d.find("endTimeField") as EditText).error?.toString())

        d.click("wholeDaySwitch")
        // With the whole-day switch on, only the start date is picked, with no time.
        pick("beginningTimeField")
        d.click("buttonCreate").permit(true).until { events().isNotEmpty() }
        val sent = events().single()
        assertTrue(sent.allDay)
        assertEquals(0, sent.start.atOffset(ZoneOffset.UTC).hour)
        // A whole day is stored from 00:00 UTC to 86400 seconds later, the next midnight UTC.
        assertEquals(sent.start.plusSeconds(86400), sent.end)
        val row = calendar.events.getValue(sent.calendarRecordId!!)
        assertEquals("UTC", row.getAsString(CalendarContract.Events.EVENT_TIMEZONE))
        // The calendar row is in UTC with ALL_DAY set to 1.
        assertEquals(1, row.getAsInteger(CalendarContract.Events.ALL_DAY))
    }

    @Test
    fun `a calendar allowed, then taken back, is asked for again and a refusal keeps the event off it`() {
        start()
        // Granted before the first create, so that event is written without a prompt; both
        // permissions are then taken back.
        shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
        addEvent("Atelier Lambert 1")
        pick("beginningTimeField", 9)
        pick("endTimeField", 10)
        d.click("buttonCreate").until { events().isNotEmpty() }
        shadowOf(d.app).denyPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)

        addEvent("Atelier Lambert 2")
        pick("beginningTimeField", 11)
        pick("endTimeField", 12)
        // The taken-back access is asked for again and refused. The calendar keeps its one row,
        // and the new event has no calendarRecordId.
        d.click("buttonCreate").permit(false).until { events().size == 2 }
        assertEquals(1, calendar.events.size)
        assertNull(events().single { it.title == "Atelier Lambert 2" }.calendarRecordId)
    }

    @Test
    fun `a refusal of the server shows in the dialog, even when the calendar is written`() {
        addEvent("Bilan Lambert")
        pick("beginningTimeField", 9)
        pick("endTimeField", 10)
        // Removing this user's pregnancies makes the server refuse the new event.
        AppDriver.backend.state.let { s -> s.pregnancies.values.removeIf { it.userId == s.userByEmail(email)!!.id } }
        // The calendar is written even so. The refusal shows in the dialog's errorTextView, and
        // the backend holds no event.
        d.click("buttonCreate").permit(true).until { find("errorTextView").isShown }
        assertTrue(events().isEmpty())
        assertEquals(1, calendar.events.size)
    }

    @Test
    fun `an event names the babies when their pregnancy is unknown`() {
        val event = Event().apply { babies.add(Baby().apply { id = 404 }) }
        // A baby with no known pregnancy is sent by its id alone, so babies serialises to the
        // string 404.
        assertEquals("404", event.toJson().getString("babies"))
    }
}
