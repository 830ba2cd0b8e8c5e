/*
 * Lets the user give a pregnancy either a presumed birth date or a last-periods date, inflated
 * from view_presumedbirth_layout and written into the assigned Pregnancy. The two DateField
 * children are exclusive: setting one clears the other. A last-periods date produces a birth date
 * 40 weeks later, shown in a separate text view. initialize fixes the pickable ranges around the
 * current time; assigning pregnancy displays its dates and, for a nonzero id, bounds the birth
 * date from its start date. checkFieldsFilled is the check before submitting.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.models.Pregnancy
import java.util.Calendar
import java.util.Date

class PresumedBirthLayout : LinearLayout {

    private var isFieldsFilled: Boolean = false
    var pregnancy: Pregnancy? = null
        set(value) {
            field = value
            value?.let {
                // Only for a nonzero id does the birth range start at the pregnancy's start date,
                // replacing the today lower bound set in initialize. The upper bound is recomputed
                // as now plus 40 weeks.
                if (it.id != 0L) {
                    val maxBirthCal = Calendar.getInstance()
                    maxBirthCal.add(Calendar.WEEK_OF_YEAR, 40)
                    val maxBirthDate = maxBirthCal.time
                    it.startDate?.let { d ->
                        findViewById<DateField>(R.id.estimatedChildBirthField).setMinDate(d)
                    }
                    findViewById<DateField>(R.id.estimatedChildBirthField).setMaxDate(maxBirthDate)
                }
                // Runs for any pregnancy, including one with id 0, and passes both stored dates to
                // display even when they are null.
                findViewById<DateField>(R.id.estimatedChildBirthField).displayDate(it.presumedBirthdate)
                findViewById<DateField>(R.id.lastPeriodsField).displayDate(it.lastPeriodsDate)
            }
        }

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        initialize()
    }

    fun initialize() {

        inflate(context, R.layout.view_presumedbirth_layout, this)

        findViewById<DateField>(R.id.estimatedChildBirthField).setMinDate(Date())
        // Choosing a birth date discards the last-periods date on the model and hides the
        // derived-date container, so the birth date has only one source.
        findViewById<DateField>(R.id.estimatedChildBirthField).onDateSet{
            pregnancy?.presumedBirthdate = it
            pregnancy?.lastPeriodsDate = null

            findViewById<DateField>(R.id.lastPeriodsField).displayDate(null)
            findViewById<LinearLayout>(R.id.containerPeriod).hide()
            findViewById<TextView>(R.id.textViewError).hide()
            isFieldsFilled = findViewById<DateField>(R.id.estimatedChildBirthField).isValid()
        }

        // The birth date may range from now to now + 40 weeks. Last periods may range from now -
        // 40 weeks to now. calendar is reset to now before the upper bounds are added.
        val calendar = Calendar.getInstance()
        findViewById<DateField>(R.id.estimatedChildBirthField).setMinDate(calendar.time)
        calendar.add(Calendar.WEEK_OF_YEAR, -40)
        findViewById<DateField>(R.id.lastPeriodsField).setMinDate(calendar.time)

        calendar.time = Date()
        findViewById<DateField>(R.id.lastPeriodsField).setMaxDate(calendar.time)
        calendar.add(Calendar.WEEK_OF_YEAR, 40)
        findViewById<DateField>(R.id.estimatedChildBirthField).setMaxDate(calendar.time)

        findViewById<DateField>(R.id.lastPeriodsField).onDateSet {

            findViewById<DateField>(R.id.estimatedChildBirthField).displayDate(null)

            pregnancy?.lastPeriodsDate = it

            // Example: a last-periods date gives a presumed birth date 280 days later. That date
            // is written into textViewEstimatedChildBirthDate and stored on the pregnancy, while
            // null is passed to the birth field's display.
            val c = Calendar.getInstance()
            c.time = it
            findViewById<DateField>(R.id.lastPeriodsField).displayDate(c.time)
            c.add(Calendar.WEEK_OF_YEAR, 40)
            findViewById<TextView>(R.id.textViewEstimatedChildBirthDate).text =
                DateField.DATE_FORMAT.format(c.time)

            findViewById<LinearLayout>(R.id.containerPeriod).show()
            findViewById<TextView>(R.id.textViewError).hide()

            pregnancy?.presumedBirthdate = c.time
            isFieldsFilled = findViewById<DateField>(R.id.lastPeriodsField).isValid()
        }
    }

    fun checkFieldsFilled(): Boolean {
        // Fails and shows the error only when both fields are empty. Otherwise a filled birth
        // field decides through its isValid, and the last-periods field decides only when the
        // birth field is empty.
        return if (findViewById<DateField>(R.id.estimatedChildBirthField).text
                .toString().isNullOrEmpty() && findViewById<DateField>(R.id.lastPeriodsField).text
                .toString().isNullOrEmpty()
        ) {
            findViewById<TextView>(R.id.textViewError).show()
            false
        } else if (!findViewById<DateField>(R.id.estimatedChildBirthField).text.isNullOrEmpty()
        ) {
            findViewById<DateField>(R.id.estimatedChildBirthField).isValid()
        } else if (!findViewById<DateField>(R.id.lastPeriodsField).text.isNullOrEmpty()) {
            findViewById<DateField>(R.id.lastPeriodsField).isValid()
        } else
            true
    }
}
