/*
 * A date text field that keeps a `Date` in step with text typed as dd/MM/yyyy or chosen in a
 * DatePickerDialog opened from its trailing calendar icon. Typed text passes through an input
 * mask. A text watcher then parses it with the shared strict DATE_FORMAT, stores noon of that day
 * in `date` and notifies the `onDateSet` callbacks when the day changes. Picking a date also
 * stores noon, calls the callbacks and writes the text, which the watcher parses back to the same
 * instant. Optional minimum and maximum days bound the picker and are checked against `date` by
 * isValid.
 */
package be.cyvarix.ucm.views

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.tint
import com.redmadrobot.inputmask.MaskedTextChangedListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

class DateField : AppCompatEditText {

    constructor(context: Context) : super(context) {
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        addTextChangedListener(dateFormatWatcher)
        addTextChangedListener(validityTextWatcher)
        setOnFocusChangeListener(dateFormatWatcher)
        // The calendar icon is tinted with the primary colour and placed at the end; its bounds
        // set the touch area used in onTouchEvent.
        ContextCompat.getDrawable(context, R.drawable.ic_date_range_black_24dp)?.also { rightDrawable ->
            rightDrawable.tint(context.colorById(R.color.colorPrimary))
            setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs!!) {
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        addTextChangedListener(dateFormatWatcher)
        addTextChangedListener(validityTextWatcher)
        setOnFocusChangeListener(dateFormatWatcher)
        ContextCompat.getDrawable(context, R.drawable.ic_date_range_black_24dp)?.also { rightDrawable ->
            rightDrawable.tint(context.colorById(R.color.colorPrimary))
            setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs!!, defStyleAttr) {
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        addTextChangedListener(dateFormatWatcher)
        addTextChangedListener(validityTextWatcher)
        setOnFocusChangeListener(dateFormatWatcher)
        ContextCompat.getDrawable(context, R.drawable.ic_date_range_black_24dp)?.also { rightDrawable ->
            rightDrawable.tint(context.colorById(R.color.colorPrimary))
            setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        }
    }

    /**
     * Null until a date is shown, typed or picked; the picker then first opens on today.
     */
    var date: Date? = null
    /**
     * Callbacks run in the order they were added, each time the day changes by typing or picking.
     */
    var onDateSet: MutableList<(Date) -> Unit> = mutableListOf()

    fun onDateSet(onDateSet: (Date) -> Unit) {
        this.onDateSet.add(onDateSet)
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            val bounds: Rect = compoundDrawables[2].bounds
            // Treats taps within the icon width plus twice the end padding from the right edge as
            // icon taps. For example, width 300, icon 24 and padding 16 give 244, so a release at
            // x of 244 or more opens the picker and others go to normal editing.
            val drawableStart = width - bounds.width() - 2*paddingEnd
            if (event.x >= drawableStart) {
                selectDate(this)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private var minDate: Date? = null

    /**
     * Stored as 00:00:01 of the given day, so a date held at noon of that same day still lies
     * after it and passes the minimum check.
     */
    fun setMinDate(d: Date) {
        d.let {
            val c = Calendar.getInstance()
            c.time = it
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 1)
            minDate = c.time
        }
    }

    private var maxDate: Date? = null

    /**
     * Stored as 23:59:50 of the given day, so noon of that same day still lies before it and
     * passes the maximum check.
     */
    fun setMaxDate(d: Date) {
        d.let {
            val c = Calendar.getInstance()
            c.time = it
            c.set(Calendar.HOUR_OF_DAY, 23)
            c.set(Calendar.MINUTE, 59)
            c.set(Calendar.SECOND, 50)
            maxDate = c.time
        }
    }

    private val dateFormatWatcher: MaskedTextChangedListener by lazy {
        // Each [00] and [0000] part takes only digits and the mask inserts the slashes; the value
        // listener only logs. The same object also handles focus changes.
        MaskedTextChangedListener("[00]/[00]/[0000]", this, object : MaskedTextChangedListener.ValueListener {
            override fun onTextChanged(maskFilled: Boolean, extractedValue: String) {
                Timber.d("Mask extracted value =  $extractedValue")
                Timber.d("Mask filled = $maskFilled")
            }
        })
    }

    fun selectDate(v: View) {
        v.performClick()
        val c = Calendar.getInstance()
        // The picker opens on the held date, or else on today, which is then kept in `date` even
        // if the dialog is cancelled.
        if (date != null) {
            c.time = date
        } else {
            date = Date()
            c.time = date
        }
        val d = DatePickerDialog(v.context, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
                val nc = Calendar.getInstance()
                // Picked days are stored at 12:00:00.000 local time, the same instant the text
                // watcher derives. So when displayDate writes the text, the watcher sees no change
                // and the callbacks do not run a second time.
                nc.set(year, month, day, 12, 0, 0)
                nc.set(Calendar.MILLISECOND, 0)
                date = nc.time
                onDateSet.forEach { it.invoke(date!!) }  // expects a non-null to call lambda
                displayDate(date)
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // Bounds go to the picker as epoch millis, so days outside them cannot be chosen.
        minDate?.let {
            d.datePicker.minDate = it.time
        }
        maxDate?.let {
            d.datePicker.maxDate = it.time
        }
        d.show()
    }

    /**
     * Writing the text runs the validity watcher, which moves `date` to noon of that day and calls
     * the callbacks only if that changes it; empty text leaves `date` null.
     */
    fun displayDate(date: Date?) {
        this.date = date
        if (date == null) {
            this.setText("")
        } else {
            this.setText("${DATE_FORMAT.format(date)}")
        }
    }

    private val validityTextWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            // Parsing fails on incomplete or impossible text, and the year step throws for years
            // under four digits; either way `date` becomes null. For example, "01/01/0999" gives
            // year 999, whose string is too short for substring(0, 4).
            val d = try {
                val parsedDate = DATE_FORMAT.parse(s.toString())
                val c = Calendar.getInstance()
                c.time = parsedDate
                val year = "${c.get(Calendar.YEAR)}".substring(0, 4).toInt()
                c.set(Calendar.YEAR, year)
                c.time
            } catch (e: Exception) {
                null
            }
            if (d != null) {
                val c = Calendar.getInstance()
                c.time = d
                c.set(Calendar.HOUR_OF_DAY, 12)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                val time = c.time
                // Callbacks and validation run only when the noon instant differs from the held
                // one, so rewriting the same day does nothing.
                if (time.time != this@DateField.date?.time) {
                    this@DateField.date = time
                    this@DateField.isValid()
                    this@DateField.onDateSet.forEach { it.invoke(time) }
                }
            } else {
                this@DateField.date = null
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    /**
     * Runs its checks in order: field filled, a date held, after the minimum, before the maximum.
     * It returns false at the first failing check, so only that check's message goes to the
     * `isValid` extension.
     */
    fun isValid(): Boolean {
        val v = this
        val errorString = R.string.forms_error_fill_all_fields
        if (!v.isValid(errorString)) return false

        // Formatting throws when `date` is null, so this predicate fails for text that did not
        // parse.
        if (!v.isValid(errorString, predicate = {
                    (try {
                        DATE_FORMAT.format(date)
                    } catch (exception: Exception) {
                        null
                    }) != null
                }, false
                )
        ) return false
        if (minDate!= null) {
            // The message names the minimum day formatted with DATE_FORMAT.
            if (!v.isValid(context.getString(R.string.form_date_error_cannot_be_in_the_past, DATE_FORMAT.format(minDate)), predicate = {
                        minDate!!.before(this@DateField.date)
                    }
                    )
            ) return false
        }
        if (maxDate!= null) {
            // The message names the maximum day formatted with DATE_FORMAT.
            if (!v.isValid(context.getString(R.string.form_date_error_cannot_be_in_the_future, DATE_FORMAT.format(maxDate)), predicate = {
                        maxDate!!.after(this@DateField.date)
                    }
                    )
            ) return false
        }
        return true

    }

    companion object {
        /**
         * Shared by display, parsing and error messages. Parsing is strict, so a day that does
         * not exist, such as "32/01/2020", gives no date.
         */
        var DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false }

    }
}
