/*
 * ArrayAdapter for a Spinner that shows each item through the block function and can put a hint
 * row first. When hintRes is set, getCount adds one row and getItem shifts positions down by one.
 * With objects [A, B], position 0 shows the hint, 1 shows A and 2 shows B.
 */
package be.cyvarix.ucm.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorStateListFromAttr

class SpinnerAdapter<T : Any>(context: Context, objects: Array<T>, val hintRes: Int? = null , val block: (T) -> String) : ArrayAdapter<T>(context, R.layout.spinner_item, objects) {

    init {
        setDropDownViewResource(R.layout.spinner_dropdown_item)
    }

    /**
     * Both the closed spinner and the drop-down use the drop-down layout. The hint row gets the
     * theme hint color, and item rows get the primary text color.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = super.getDropDownView(position, convertView, parent).also {
        with(it as TextView) {
            if (isHint(position)) {
                text = context.getString(hintRes!!)
                setTextColor(context.colorStateListFromAttr(android.R.attr.textColorHint))
            } else {
                getItem(position)?.let {
                    text = block(it)
                    setTextColor(context.colorStateListFromAttr(android.R.attr.textColorPrimary))
                }
            }
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return if (isHintEnabled()) super.getCount() + 1 else super.getCount()
    }

    override fun getItem(position: Int): T? {
        var adjustedPosition = position
        if (isHintEnabled()) {
            // Clamped at 0, so position 0 also returns the first object. Callers tell the hint
            // apart through isHint or isEnabled.
            adjustedPosition = Math.max(0, position - 1)
        }

        return super.getItem(adjustedPosition)
    }

    private fun isHintEnabled(): Boolean {
        return hintRes != null
    }

    private fun isHint(position: Int): Boolean {
        return isHintEnabled() && position <= 0
    }

    /**
     * Disables position 0 when a hint is shown, so the hint cannot be chosen in the drop-down.
     */
    override fun isEnabled(position: Int): Boolean {
        return hintRes == null || position != 0
    }
}
