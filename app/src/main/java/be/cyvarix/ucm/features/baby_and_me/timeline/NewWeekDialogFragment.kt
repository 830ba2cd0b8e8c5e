/*
 * Shows a title-less dialog on a transparent window that announces the start of a pregnancy week
 * for one or more babies. `newInstance` stores the week number and the baby list in the fragment
 * arguments. `onViewCreated` reads them back and picks one of four title strings, based on whether
 * there is a single baby and whether the week is 1. It then gives the text before and after the
 * first newline different sizes. The agree button only dismisses the dialog.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.joinToString
import be.cyvarix.ucm.models.Baby

class NewWeekDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_fragment_new_week, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A transparent window background lets the inflated layout's own shape show through.
        // Requesting the feature here, before the content view is attached, keeps the window from
        // adding a title bar.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // A missing list becomes empty, so zero babies falls through to the plural branch with
            // an empty name string.
            val babies = it.getParcelableArrayList<Baby>("babies") ?: arrayListOf()
            val week = it.getInt("week")
            val title = if (babies.size == 1) {
                if (week == 1) {
                    getString(R.string.timeline_new_week_title_first_week_single, babies[0].name, week)
                } else {
                    getString(R.string.timeline_new_week_title_other_week_single, babies[0].name, week)
                }
            } else {
                // Joins the names with the localized connector between each pair, e.g. names A and
                // B give "A <and> B", and a single name stays unchanged.
                val babyNamesString = babies.map { baby -> baby.name }.joinToString(separator = " ${getString(R.string.timeline_progress_data_and)} ")

                if (week == 1)
                    getString(R.string.timeline_new_week_title_first_week_plural, babyNamesString, week)
                else
                    getString(R.string.timeline_new_week_title_other_week_plural, babyNamesString, week)
            }

            val secondLineIndex = title.indexOf("\n")
            val spannableTitle = SpannableString(title)

            val normalTextSize = AbsoluteSizeSpan(32)
            spannableTitle.setSpan(normalTextSize, 0, secondLineIndex, 0)

            val highlightedTextSize = AbsoluteSizeSpan(44)
            spannableTitle.setSpan(highlightedTextSize, secondLineIndex, title.length, 0)
            requireView().findViewById<TextView>(R.id.titleTextView).text = spannableTitle
        }
        requireView().findViewById<Button>(R.id.buttonAgree).setOnClickListener {
            dismiss()
        }
    }

    companion object {
        val TAG = "NewWeekDialogFragment"

        /**
         * These keys must match the ones `onViewCreated` reads, "week" and "babies".
         */
        fun newInstance(numberOfWeek: Int, babies: java.util.ArrayList<Baby>): NewWeekDialogFragment {
            return NewWeekDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt("week", numberOfWeek)
                    putParcelableArrayList("babies", babies)
                }
            }
        }
    }
}
