/*
 * A dialog that creates or edits a timeline event and can mirror it into the device calendar. In
 * edit mode the event is reloaded from Realm using the "id" argument. Saving goes through
 * validation, then a calendar permission request. The permission result lands in
 * onPermissionGranted or onPermissionNotGranted, which call sendEvent with or without a calendar
 * write, and the server's answer is posted to eventObserver. Deleting confirms with the user,
 * deletes on the server and then locally, and posts to deletedEventObserver. If a calendar row
 * exists, it asks for permissions again, and shouldDelete sends the same permission callbacks to
 * calendar removal instead of saving.
 */
package be.cyvarix.ucm.features.baby_and_me.event

import android.Manifest
import android.app.Dialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CompoundButton

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData

import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.extensions.resizePercentage
import be.cyvarix.ucm.extensions.setMaxLength
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.helpers.PermissionHelper
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Event
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback

import com.afollestad.materialdialogs.MaterialDialog

import io.realm.Realm

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.dialog_fragment_event.*

import org.json.JSONException
import org.json.JSONObject

class EventDialogFragment : DialogFragment(), PermissionHelper.OnPermissionAskingListener {

    /**
     * Detached copy of the event being edited, or null in create mode. sendEvent and delete both
     * read it.
     */
    private var mEvent: Event? = null



    /**
     * Set by the two time pickers or from the loaded event. Each picker's callback checks against
     * the other value so that start never ends up after end.
     */
    var startDate: Date? = null
    var endDate: Date? = null

    /**
     * Built lazily on first use, when the fragment already has an activity. It asks for the
     * permissions in MapPermission and is matched to results through REQUEST_CODE.
     */
    val mPermissionHelper: PermissionHelper by lazy {
        PermissionHelper(this.activity, this, REQUEST_CODE, "", MapPermission, this)
    }

    /**
     * Receives the event the server returned, or null when the response could not be parsed.
     * Values are set with postValue, so network callbacks may post them from any thread.
     */
    val eventObserver = MutableLiveData<TimeLineEntry?>()
    val deletedEventObserver = MutableLiveData<TimeLineEntry?>()

    /**
     * Only validation happens here. The actual save starts from the permission callbacks.
     */
    private val onButtonCreateClickListener = View.OnClickListener {
        if(checkFields()) {
            mPermissionHelper.aksForPermissions()
        }
    }

    private val onClickDelete = View.OnClickListener {
        askDelete()
    }

    /**
     * Routes the permission callbacks to calendar removal instead of saving. It is set only after
     * a successful server delete of an event that has a calendar row.
     */
    private var shouldDelete: Boolean = false

    /**
     * Toggling whole day switches both pickers' mode together.
     */
    private val onWholeDayCheckedChangeLsitener = CompoundButton.OnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
        beginningTimeField.setAllDay(isChecked)
        endTimeField.setAllDay(isChecked)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_event, container, false)
    }

    /**
     * A transparent window and no title, so the inflated layout supplies the dialog's whole look.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonCreate.setOnClickListener(onButtonCreateClickListener)
        wholeDaySwitch.setOnCheckedChangeListener(onWholeDayCheckedChangeLsitener)

        // get selected pregnany and preselect the pregnant wbaby
        val selectedPregnancy = Pregnancy.selectedBabyPregnancy()
        // For a pregnancy whose baby is not yet born, all baby names are joined into the spinner.
        // Otherwise, every pregnancy of the current user is searched, in presumed birthdate order,
        // for the baby whose id matches SharedPrefs.selectedBabyId.
        if(selectedPregnancy != null){
            if(!selectedPregnancy.isBorn) {
                val babiesName = selectedPregnancy.babies.map { it.name }.joinToString()
                childrenSpinner.setText(babiesName)
            }else{

                User.currentUser()?.pregnancies?.sortedBy { it.presumedBirthdate }?.forEach { pregnancy ->
                    pregnancy.babies.forEach { baby ->
                        if (baby.id == SharedPrefs.selectedBabyId) {
                            childrenSpinner.setText(baby.name)
                        }
                    }
                }
            }
        }

        placeEditText.setMaxLength(150)
        childrenSpinner.fragmentMamanger = activity?.supportFragmentManager


        // A start later than the current end is rejected. The picker is cleared and shows an
        // error, and startDate keeps its previous value. For example, with the end at 10:00,
        // picking 11:00 is refused.
        beginningTimeField.onTimeSet {
            if (endDate != null) {
                if (it.after(endDate)) {
                    beginningTimeField.setDate(null)
                    beginningTimeField.setError(getString(R.string.timeline_event_beginning_date_error))
                } else {
                    this.startDate = it
                }
            } else {
                this.startDate = it

            }
        }

        // Mirror of the start check: an end before the current start clears the picker and leaves
        // endDate unchanged.
        endTimeField.onTimeSet {
            if (startDate != null) {
                if (it.before(startDate)) {
                    endTimeField.setDate(null)
                    endTimeField.setError(getString(R.string.timeline_event_end_date_error))
                } else {
                    this.endDate = it
                }
            } else {
                this.endDate = it
            }
        }

        // if there is arguments which mean that the event is opened in Edit mode, retrieve the database object
        val timeLineId = arguments?.getLong("id")
        // getLong returns 0 for a missing key, so 0 means create mode. copyFromRealm gives a
        // detached object that stays usable after `use` closes the Realm instance.
        val event = if (timeLineId != null && timeLineId != 0L) {
            Realm.getDefaultInstance().use { realm ->
                realm.where(Event::class.java).equalTo("id", timeLineId).findFirst()?.let { realm.copyFromRealm(it) }
            }
        } else {
            null
        }

        mEvent = event

        event?.let {
            titleEditText.setText(it.title)
            wholeDaySwitch.isChecked = it.isAllDay
            // Children come from the linked pregnancy when there is one, otherwise from the
            // event's own list. The spinner is locked, which matches sendEvent adding babies only
            // to new events.
            childrenSpinner.selectedbabies = if(it.pregnancy != null) it.pregnancy?.babies else it.babies
            childrenSpinner.isEnabled = false

            placeEditText.setText(it.place)
            startDate = it.startDate
            beginningTimeField.displayTime(this.startDate)
            endDate = it.endDate
            endTimeField.displayTime(this.endDate)

            buttonCreate.setText(R.string.timeline_event_edit)
            titleTextView.setText(R.string.timeline_event_edit_event_title)

            deleteButton.show()
            deleteButton.setOnClickListener(onClickDelete)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only results for this fragment's request code are handed to the permission helper.
        if (requestCode == REQUEST_CODE) {
            mPermissionHelper.checkPermission(grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Width is set to 90% with wrapping height, applied again on each resume.
        resizePercentage(0.9f, WindowManager.LayoutParams.WRAP_CONTENT.toFloat())
    }

    private fun askDelete() {

        MaterialDialog.Builder(requireContext())
                .title(R.string.app_button_delete)
                .content(R.string.events_dialog_confirmation_delete_message)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.cancel)
                .onPositive { _, _ -> delete() }
                .build()
                .show()
    }

    private fun delete() {
        val eventToDelete = mEvent
        // Only a success callback is passed, so nothing local changes unless the server reports
        // the delete as done.
        if (eventToDelete != null) {
            // The local Event is removed only once the server confirms the delete.
            ApiRetriever.deleteEvent(eventToDelete, ResponseCallback(successCallback = { // delete the event
                Realm.getDefaultInstance().use {
                    it.executeTransaction {
                        val eventToRemove =  it.where(Event::class.java).equalTo("id",eventToDelete.id).findFirst()
                        eventToRemove?.deleteFromRealm()
                    }
                }

                deletedEventObserver.postValue(eventToDelete)

                if (eventToDelete.calendarRecordId != null) {
                    // Removing the calendar row needs calendar permissions, so the flag redirects
                    // the next permission callback to removeEventFromCalendar.
                    this.shouldDelete = true
                    mPermissionHelper.aksForPermissions()

                } else {
                    this.dismiss()
                }
            }))
        }
    }

    override fun onPermissionGranted() {

        if (shouldDelete) {
            mEvent?.let {
                removeEventFromCalendar(it)
            }

        } else {
            sendEvent(true)
        }
    }

    override fun onPermissionNotGranted() {
        // the event is already deleted, only the calendar entry could not be removed
        if (shouldDelete) {
            // The dialog is closed without touching the calendar row.
            dismiss()
        } else {
            sendEvent(false)
        }
    }


    /**
     * Builds the event from the form (reusing mEvent when editing), optionally writes it to the
     * device calendar, and then creates or edits it on the server depending on whether its id is
     * 0.
     */
    fun sendEvent(saveInCalendar: Boolean) {

        val event = mEvent ?: Event()
        if (event.id == 0L) {
            event.babies.addAll(childrenSpinner.selectedbabies ?: mutableListOf())
        }
        event.title = titleEditText.text.toString()
        event.startDate = startDate
        event.endDate = endDate
        event.place = placeEditText.text.toString()

        event.isAllDay = wholeDaySwitch.isChecked

        // For whole-day events the end picker is ignored. The start is replaced by a UTC midnight,
        // and the end is set exactly 24 hours later. The !! relies on checkFields having required
        // a beginning date.
        if (event.isAllDay) {
            event.startDate = getUTCDate(event.startDate)
            event.endDate = Date(event.startDate!!.time + TimeUnit.DAYS.toMillis(1))
        }

        loadingLayout.showLoading(R.string.app_loading)

        // The calendar write runs before the server call, so a calendarRecordId assigned to a new
        // event is sent to the server with it.
        if (saveInCalendar) {
            insertInCalendar(event)
        }

        // The saved event is read from the response's "event" object. A JSONException still posts
        // null and dismisses. A server error leaves the dialog open and shows the message on the
        // UI thread.
        val callback = ResponseCallback(successCallback = { successString ->
            var savedEvent: Event? = null
            try {

                val jsonObj = JSONObject(successString)
                val eventJSON = jsonObj.getJSONObject("event")
                savedEvent = JsonParser.objectFromJson(eventJSON.toString(), Event::class.java)

            } catch (e: JSONException) {
                // an unparsable response leaves the event null
            }

            eventObserver.postValue(savedEvent)
            dismiss()
        }, errorCallback = { error -> activity?.let { it.runOnUiThread { loadingLayout.showError(error?.message) } } })


        if (event.id == 0L) {
            ApiRetriever.createEvent(event, callback)
        } else {
            ApiRetriever.editEvent(event, callback)
        }
    }

    /**
     * Adds an alert reminder timeBefore minutes ahead of the calendar event. A failure is only
     * printed and does not stop the save.
     */
    private fun setReminder(cr: ContentResolver, eventID: Long, timeBefore: Int) {
        try {
            val values: ContentValues = ContentValues()
            values.put(CalendarContract.Reminders.MINUTES, timeBefore)
            values.put(CalendarContract.Reminders.EVENT_ID, eventID)
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The calendar's zone is switched to UTC before hour, minute, second and millisecond are
     * zeroed, so the result is a UTC midnight. Returns null for null input.
     */
    fun getUTCDate(date: Date?): Date? {

        if (date == null) {
            return null
        }

        val cal = Calendar.getInstance()
        cal.setTime(date)

        cal.setTimeZone(TimeZone.getTimeZone("UTC"))
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.getTime()
    }

    private fun removeEventFromCalendar(event: Event) {

        // Deletes the calendar row by its id and then closes the dialog. delete sets shouldDelete
        // only when this id exists.
        if (event.calendarRecordId != null) {
            val cr = activity?.contentResolver
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.calendarRecordId!!)
            cr?.delete(uri, null, null)
            this.dismiss()
        }
    }

    /**
     * The first calendar returned by the Calendars query becomes the target. If the query throws,
     * nothing is written. Any later provider failure is printed and the server save still goes
     * ahead.
     */
    private fun insertInCalendar(event: Event, saveInCalendar: Boolean = false) {
        val cr = activity?.contentResolver

        if (cr != null) {
            var cursor: Cursor? = null
            try {
                cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            try {
                cursor?.use {
                    if (it.moveToFirst()) {
                        val calendarID = it.getLong(it.getColumnIndex(BaseColumns._ID))

                        val values = ContentValues()
                        if (event.calendarRecordId != null) {
                            values.put(CalendarContract.Events._ID, event.calendarRecordId)
                        }


                        // The local year, month and day of the start are copied onto a cleared UTC
                        // calendar, giving UTC midnight of that local date with an end 24 hours
                        // later, which is the UTC, midnight-bounded form CalendarContract expects
                        // for all-day rows.
                        if (event.isAllDay) {
                            values.put(CalendarContract.Events.ALL_DAY, 1)
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").id)
                            val startDate = event.startDate ?: Date()
                            val startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                            val currentCal = Calendar.getInstance()
                            currentCal.time = startDate
                            startCal.clear()
                            startCal.set(Calendar.YEAR, currentCal[Calendar.YEAR])
                            startCal.set(Calendar.MONTH, currentCal[Calendar.MONTH])
                            startCal.set(Calendar.DATE, currentCal[Calendar.DATE])
                            val startTime = startCal.timeInMillis
                            values.put(CalendarContract.Events.DTSTART, startTime)
                            values.put(CalendarContract.Events.DTEND, startTime + TimeUnit.DAYS.toMillis(1))
                        } else {
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                            values.put(CalendarContract.Events.DTSTART, event.startDate?.time)
                            values.put(CalendarContract.Events.DTEND, event.endDate?.time)
                        }

                        values.put(CalendarContract.Events.CALENDAR_ID, calendarID)
                        values.put(CalendarContract.Events.TITLE, event.title)
                        values.put(CalendarContract.Events.DESCRIPTION, event.place)
                        values.put(CalendarContract.Events.HAS_ALARM, true)

                        var eventId: Long? = null

                        // A new row's id is stored on the event. An existing row is updated in
                        // place, so eventId stays null and reminders are added only once, for
                        // newly inserted rows.
                        if (event.calendarRecordId == null) {
                            val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
                            eventId = uri?.let { ContentUris.parseId(it) }
                            event.calendarRecordId = eventId

                        } else {
                            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.calendarRecordId!!)
                            cr.update(uri, values, null, null)
                        }

                        if (eventId != null) {
                            // Two reminders are set: one at the start time and one 1440 minutes,
                            // that is one day, before it.
                            setReminder(cr, eventId, 0)
                            setReminder(cr, eventId, (60 * 24))
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Every check runs without stopping early, so each invalid field shows its own error. The end
     * time is required only when whole day is off, and otherwise its error is cleared.
     */
    private fun checkFields(): Boolean {

        var result = true

        val isChildrenValid = childrenSpinner.isValid(R.string.forms_error_fill_all_fields)
        val isTitleValid = titleEditText.isValid(R.string.forms_error_fill_all_fields)
        if (!isChildrenValid || !isTitleValid) {
            result = false
        }

        beginningTimeField.setError(null)
        if (!beginningTimeField.isValid(R.string.forms_error_fill_all_fields)) {
            result = false
        }

        if (!wholeDaySwitch.isChecked) {
            if (!endTimeField.isValid(R.string.forms_error_fill_all_fields)) {
                result = false
            }
        }else{
            endTimeField.setError(null)
        }

        return result
    }

    companion object {

        val TAG = "EventDialogFragment"

        var MapPermission: HashMap<String, String> = hashMapOf(
                Manifest.permission.WRITE_CALENDAR to "",
                Manifest.permission.READ_CALENDAR to ""
        )

        val REQUEST_CODE = 2222


        /**
         * Only the event's id travels in the arguments, and onViewCreated reloads the event from
         * Realm. An event whose id is 0 therefore opens in create mode.
         */
        fun newInstance(event: Event? = null): EventDialogFragment {
            val dialog = EventDialogFragment()

            if (event != null) {
                val args = Bundle()
                args.putLong("id", event.id)
                dialog.arguments = args
            }

            return dialog
        }
    }
}
