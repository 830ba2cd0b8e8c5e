/*
 * A read-only text field that opens a date picker on tap and then, unless all-day mode is on, a
 * 24-hour time picker. It shows the result and passes it to onTimeSet. The chosen or assigned
 * value is kept in date, which seeds the pickers next time. mMinDate and mMaxDate limit only the
 * date picker. setAllDay switches between the two companion formats and clears the shown value.
 */
package be.cyvarix.ucm.views

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeField : AppCompatEditText, View.OnClickListener {

    private var mMinDate: Date? = null
    private var mMaxDate: Date? = null
    private var mIsAllDay = false
    var onTimeSet: ((Date)->Unit)? = null
    private var date : Date? = null

    constructor(context: Context) : super(context) {
        // Not focusable, so a tap never brings up the soft keyboard; input comes only from the
        // pickers.
        isFocusable = false
        isFocusableInTouchMode = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isFocusable = false
        isFocusableInTouchMode = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isFocusable = false
        isFocusableInTouchMode = false
    }

    fun onTimeSet(onTimeSet: (Date)->Unit) {
        this.onTimeSet = onTimeSet
    }

    override fun onClick(view: View?) {
        selectTime(this)
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // Opens the pickers when the finger lifts and consumes that event; other touch actions get
        // the default handling.
        if (e?.action == MotionEvent.ACTION_UP) {
            selectTime(this)
            return true
        }
        return super.onTouchEvent(e)
    }

    fun setDate(d: Date?) {
        date = d
        displayTime(d)
    }

    fun setMinDate(d: Date) {
        mMinDate = d
    }

    fun setMaxDate(d: Date) {
        mMaxDate = d
    }

    fun setAllDay(allDay: Boolean) {
        mIsAllDay = allDay
        displayTime(null)
    }

    fun selectTime(v: View) {
        v.performClick()

        val calendar = Calendar.getInstance()

        // With no date yet, the pickers start at the current moment, and that moment is kept in
        // date.
        if (date == null) date = Date()

        calendar.time = date

        val dialog = DatePickerDialog(
            v.context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker?,
                    year: Int,
                    month: Int,
                    dayOfMonth: Int
                ) {
                    if (!mIsAllDay) {
                        TimePickerDialog(v.context, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                                calendar[year, month, dayOfMonth, hourOfDay] = minute
                                timeSet(calendar.time)
                        }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], true).show()
                    } else {
                        // This is calendar.set(year, month, dayOfMonth), so the time of day stays
                        // that of the seed date.
                        calendar[year, month] = dayOfMonth
                        timeSet(calendar.time)
                    }
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        // These bounds limit only the date picker; a time picked on a boundary day is not checked
        // against them.
        if (mMinDate != null) {
            dialog.datePicker.minDate = mMinDate!!.time
        }
        if (mMaxDate != null) {
            dialog.datePicker.maxDate = mMaxDate!!.time
        }

        dialog.show()
    }

    private fun timeSet(date: Date) {
        displayTime(date)
        this.onTimeSet?.invoke(date)
    }

    /**
     * Also overwrites date, so passing null, as setAllDay does, makes the next selectTime start
     * from the current moment.
     */
    fun displayTime(date: Date?) {
        this.date = date
        if (date == null) {
            setText("")
        } else {

            if (mIsAllDay) {
                setText(DATE_FORMAT_ALL_DAY.format(date))
            } else {
                setText(DATE_FORMAT.format(date))
            }
        }
    }

    companion object {
        /**
         * Both formats are shared by every TimeField instance and can be replaced, since they are
         * declared var.
         */
        var DATE_FORMAT_ALL_DAY = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        var DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    }
}
