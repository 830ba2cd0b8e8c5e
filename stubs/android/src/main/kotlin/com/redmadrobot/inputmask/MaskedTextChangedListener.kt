// Stands in for input-mask-android's MaskedTextChangedListener (com.redmadrobot:inputmask), which no
// registry here serves: formats an EditText with a mask such as "[00]/[00]/[0000]" and reports the value.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Mask syntax: characters in brackets are slots ('0' digit, '9' optional digit, 'A' letter, 'a' optional
 * letter, '_' letter or digit, '-' optional letter or digit); characters outside brackets are written as is.
 */
class MaskedTextChangedListener(format: String,
                                private val field: EditText,
                                private val valueListener: ValueListener?) : TextWatcher, View.OnFocusChangeListener {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String)
    }

    private class Element(val char: Char, val isSlot: Boolean) {
        val optional get() = char == '9' || char == 'a' || char == '-'
        fun accepts(c: Char) = when (char) {
            '0', '9' -> c.isDigit()
            'A', 'a' -> c.isLetter()
            else -> c.isLetterOrDigit()
        }
    }

    private val mask: List<Element> = mutableListOf<Element>().apply {
        var inSlot = false
        // Curly braces get no special meaning here and become literal characters, unlike
        // input-mask, where braced characters are fixed yet kept in the extracted value.
        for (c in format) when {
            c == '[' -> inSlot = true
            c == ']' -> inSlot = false
            else -> add(Element(c, inSlot))
        }
    }

    private var deleting = false
    private var editing = false

    private class Result(val text: String, val extracted: String, val filled: Boolean)

    private fun apply(input: CharSequence, autocomplete: Boolean): Result {
        val text = StringBuilder()
        val extracted = StringBuilder()
        var i = 0
        var m = 0
        while (m < mask.size && i < input.length) {
            val element = mask[m]
            if (!element.isSlot) {
                text.append(element.char)
                if (input[i] == element.char) i++
                m++
                continue
            }
            while (i < input.length && !element.accepts(input[i])) i++
            if (i == input.length) break
            text.append(input[i]); extracted.append(input[i])
            i++; m++
        }
        if (autocomplete) {
            while (m < mask.size && !mask[m].isSlot) text.append(mask[m++].char)
        }
        val filled = mask.drop(m).none { it.isSlot && !it.optional }
        return Result(text.toString(), extracted.toString(), filled)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        deleting = after < count
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (editing || s == null) return
        val result = apply(s, autocomplete = !deleting && s.isNotEmpty())
        if (result.text != s.toString()) {
            editing = true
            s.replace(0, s.length, result.text)
            field.setSelection(s.length)
            editing = false
        }
        valueListener?.onTextChanged(result.filled, result.extracted)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus && field.length() == 0) {
            val result = apply("", autocomplete = true)
            if (result.text.isNotEmpty()) field.setText(result.text)
        }
    }
}
