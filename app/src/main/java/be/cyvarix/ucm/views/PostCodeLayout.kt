/*
 * Combines a country spinner and a postcode EditText, inflated from view_postcode_layout and
 * filled in from the current user. Picking a country sets selectedCountryCode, whose setter keeps
 * the spinner in step and calls defineMaxLength to set the length limit and keyboard type for that
 * country. checkPostCodeLength then cuts the text down to that limit. While the view is attached,
 * each text change hides the error, truncates the text and reports the country and postcode to the
 * callback given to onPostCodeSet. Callers use checkValidity as the check before submitting.
 */
package be.cyvarix.ucm.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.models.User

class PostCodeLayout : LinearLayout {

    /**
     * Receives (country code, postcode text); it is called on every spinner selection and on every
     * text change while the view is attached.
     */
    private var onPostCodeSet: ((String, String)-> Unit)? = null
    /**
     * Spinner positions are looked up in this list, so the spinner entries must be in this same
     * order for the setter to select the right one.
     */
    private val countries = listOf("BE", "FR", "LU", "DE", "NL")
    var selectedCountryCode: String = "BE"
        set(value) {
            field = value
            val countryPosition = countries.indexOf(value)
            val spinner = findViewById<Spinner>(R.id.countryCodeSpinner)
            // setSelection is skipped when the spinner already shows the code, so the spinner is
            // not re-selected from inside onItemSelected, which assigns this property. An unknown
            // code leaves the spinner unchanged but still goes through defineMaxLength, which
            // treats it like BE.
            if (countryPosition != -1 && countryPosition != spinner.selectedItemPosition) spinner.setSelection(countryPosition)
            defineMaxLength()
        }
    /**
     * Set by defineMaxLength and enforced only by checkPostCodeLength, not by an input filter.
     */
    private var maxCharacters: Int = 4

    /**
     * The getter reads the EditText directly, so the backing field written by the setter never
     * changes what the getter returns.
     */
    var postCode: String = ""
        get() = findViewById<EditText>(R.id.postCodeEdittext).toText()
        set(value) {
            field = value
            findViewById<EditText>(R.id.postCodeEdittext).setText(value)
        }

    constructor(context: Context) : super(context) {
        initialize(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(attrs)
    }

    /**
     * Runs from every constructor. The hint and text colors both default to black when the
     * attribute is absent.
     */
    fun initialize(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PostCodeLayout)
        val hintColor = typedArray.getColor(R.styleable.PostCodeLayout_postCodeHintColor, Color.BLACK)
        val textColor = typedArray.getColor(R.styleable.PostCodeLayout_postCodeTextColor, Color.BLACK)

        typedArray.recycle()

        // The layout must be inflated before the user's values are applied, because both setters
        // look up child views.
        inflate(context, R.layout.view_postcode_layout, this)
        // With no current user the field stays empty and the code stays BE. The text watcher is
        // not attached yet at this point, so this prefill does not invoke onPostCodeSet.
        User.currentUser()?.let {
            postCode = it.postCode ?: ""
            selectedCountryCode = it.countryCode ?: "BE"
        }
        findViewById<EditText>(R.id.postCodeEdittext).setHintTextColor(hintColor)
        findViewById<EditText>(R.id.postCodeEdittext).setTextColor(textColor)
        findViewById<Spinner>(R.id.countryCodeSpinner).onItemSelectedListener = onCountryCodeSelectedListener
    }

    private val onCountryCodeSelectedListener = object: AdapterView.OnItemSelectedListener{
        override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
            // Requires the spinner items to be Strings. This assignment also reruns
            // defineMaxLength through the setter.
            selectedCountryCode = findViewById<Spinner>(R.id.countryCodeSpinner).selectedItem as String
            onPostCodeSet?.invoke(selectedCountryCode, findViewById<EditText>(R.id.postCodeEdittext).text.toString())
            defineMaxLength()
            // Example: with NL selected and the text 1234AB, switching to BE sets the limit to 4
            // and cuts the text to 1234. The callback above has already fired with the untruncated
            // text, and the setText done by the cut fires the watcher again while the view is
            // attached.
            checkPostCodeLength()
        }

        override fun onNothingSelected(p0: AdapterView<*>?) {}
    }

    /**
     * The setText inside re-enters afterTextChanged while the watcher is attached; that second
     * pass finds the length within the limit and stops.
     */
    private fun checkPostCodeLength() {
        val newPostCode = findViewById<EditText>(R.id.postCodeEdittext).text.toString()
        if (findViewById<EditText>(R.id.postCodeEdittext).length() > maxCharacters) {
            findViewById<EditText>(R.id.postCodeEdittext).setText(newPostCode.substring(0, maxCharacters))
            // Puts the cursor back at the end of the shortened text.
            findViewById<EditText>(R.id.postCodeEdittext).setSelection(findViewById<EditText>(R.id.postCodeEdittext).length())
        }
    }

    fun checkValidity(): Boolean {
        // Only a minimum of 4 characters is checked, whatever the country, so for example a
        // 4-character entry passes under NL. The error view is shown on failure and hidden on
        // success.
        return if (findViewById<EditText>(R.id.postCodeEdittext).text.toString().isEmpty() || findViewById<EditText>(R.id.postCodeEdittext).text.length < 4) {
            findViewById<TextView>(R.id.textViewError).visibility = View.VISIBLE
            false
        } else {
            findViewById<TextView>(R.id.textViewError).visibility = View.GONE
            true
        }
    }

    private fun defineMaxLength() {
        // DE and FR allow 5 characters on a number keyboard, NL allows 6 on a text keyboard, and
        // BE, LU or any other code allows 4 on a number keyboard.
        when (selectedCountryCode) {
            "DE" -> {
                maxCharacters = 5
                findViewById<EditText>(R.id.postCodeEdittext).inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
            }

            "FR" -> {
                maxCharacters = 5
                findViewById<EditText>(R.id.postCodeEdittext).inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
            }

            "NL" -> {
                maxCharacters = 6
                findViewById<EditText>(R.id.postCodeEdittext).inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
            }

            else -> {
                maxCharacters = 4
                findViewById<EditText>(R.id.postCodeEdittext).inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
            }
        }
    }

    fun onPostCodeSet(listener: (String, String) -> Unit) {
        onPostCodeSet = listener
    }

    private val mTextWatcher= object : TextWatcher {

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(p0: Editable?) {
            // Hides any error left by an earlier checkValidity as soon as the user edits.
            findViewById<TextView>(R.id.textViewError).visibility = View.GONE
            checkPostCodeLength()
            onPostCodeSet?.invoke(selectedCountryCode, findViewById<EditText>(R.id.postCodeEdittext).text.toString())
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The watcher is added only while the view is attached and removed on detach, so text set
        // before attachment, such as the prefill in initialize, does not reach onPostCodeSet.
        findViewById<EditText>(R.id.postCodeEdittext).addTextChangedListener(mTextWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<EditText>(R.id.postCodeEdittext).removeTextChangedListener(mTextWatcher)
    }
}
