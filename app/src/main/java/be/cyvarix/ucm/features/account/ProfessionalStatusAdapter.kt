/*
 * Backs a spinner that holds every ProfessionalStatus value in declaration order. Both the closed
 * view and the dropdown rows reuse ArrayAdapter's inflation but replace its default text, the enum
 * constant's toString, with the localized name. Only the closed view also tints its compound
 * drawables with the accent colour.
 */
package be.cyvarix.ucm.features.account

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorById

class ProfessionalStatusAdapter(context: Context, resource: Int) : ArrayAdapter<ProfessionalStatus>(context, resource, ProfessionalStatus.values()) {
    init {
        setDropDownViewResource(R.layout.spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView

        view.text = getItem(position)?.name(context)

        // The relative drawables array holds start, top, end and bottom, with null for each absent
        // side; SRC_IN keeps each drawable's shape and paints it in the tint.
        view.compoundDrawablesRelative?.filterNotNull()?.forEach {
            DrawableCompat.setTintMode(it, PorterDuff.Mode.SRC_IN)
            DrawableCompat.setTint(it, context.colorById(R.color.colorAccent))
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val dropDownView = super.getDropDownView(position, convertView, parent) as TextView
        dropDownView.text = getItem(position)?.name(context)
        return dropDownView
    }
}
