/*
 * Keeps one row of fields in step with a bound Baby. The baby setter copies the name, born state
 * and birth date into the fields, and the fields' listeners write changes back into the bound baby
 * and set edited. edited therefore means a user change since the last binding. isValid checks the
 * date only where the born box is ticked.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.afterTextChanged
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.models.Baby
import com.google.android.material.textfield.TextInputEditText

/**
 * One baby row of the pregnancy editor: name, born box and birth date. The user's edits are
 * written into baby and set edited.
 */
class BabyLayout : LinearLayout {

    var edited: Boolean = false
    var baby: Baby? = null
        set(value) {
            // Filling the fields is not an edit, so no baby is bound while they change.
            field = null
            value?.let {
                findViewById<TextInputEditText>(R.id.nameEdittext).setText(it.name)
                // Setting the box fires the checked listener, which here only shows or hides the
                // date field, because no baby is bound yet.
                findViewById<CheckBox>(R.id.babyBornCheckbox).isChecked = it.birthdate != null
                findViewById<DateField>(R.id.birthDateField).displayDate(it.birthdate)
            }
            field = value
            // Cleared last, because the listeners that fired while the fields were filled have set
            // it.
            edited = false
        }

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        initialize()
    }

    private fun initialize() {
        inflate(context, R.layout.view_baby_layout, this)

        findViewById<TextInputEditText>(R.id.nameEdittext).afterTextChanged {
            baby?.name = it
            edited = true
        }
        // Only a born baby has a birth date: unticking clears it.
        findViewById<CheckBox>(R.id.babyBornCheckbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<DateField>(R.id.birthDateField).show()
            } else {
                findViewById<DateField>(R.id.birthDateField).hide()
                findViewById<DateField>(R.id.birthDateField).displayDate(null)
                baby?.birthdate = null
            }
            edited = true
        }
        findViewById<DateField>(R.id.birthDateField).onDateSet {
            baby?.birthdate = it
            edited = true
        }
    }

    fun isValid(): Boolean {
        return !findViewById<CheckBox>(R.id.babyBornCheckbox).isChecked || findViewById<DateField>(R.id.birthDateField).isValid()
    }
}
