/*
 * Edit screen for one week's progress record. The record passed in the arguments sets the title,
 * and the view model's observed data fills the four measurement fields. The user can attach images
 * through the file selector. Saving hands the field texts and the chosen file to the view model,
 * then posts a fragment result and navigates up. Permission and activity results are forwarded to
 * the file selector, and both toolbar and back navigation leave without saving.
 */
package be.cyvarix.ucm.features.baby_and_me.timeline

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels

import be.cyvarix.ucm.R
import be.cyvarix.ucm.base.BaseToolbarFragment
import be.cyvarix.ucm.extensions.toText
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.interfaces.BackPressPreventable
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.views.FileSelectorLayout

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ProgressDataEditFragment : BaseToolbarFragment(), BackPressPreventable {
    override fun layoutId() = R.layout.fragment_progressdata_edit

    private val viewModel: ProgressDataEditViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * onActivityCreated runs after onViewCreated, so requireView is valid here, and the toolbar's
     * navigation icon shares the same exit path as the system back key.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title comes only from the "progressdata" argument; for weekNumber 12 the week format
        // string receives 12, and without that argument the title is left as it was.
        arguments?.getParcelable<ProgressData>("progressdata")?.let {
            setTitle(
                getString(
                    R.string.timeline_title_week_format,
                    it.weekNumber
                )
            )
        }

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener { onClickSave() }

        // Passing this fragment lets the selector start its picker here and receive the permission
        // and activity results forwarded below.
        requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).setup(
            this,
            FileSelectorLayout.PICKER_TYPE_IMAGES,
            getString(R.string.userProgressData_field_media)
        )

        // Appends the unit to the field's hint, e.g. a hint of "Weight" becomes "Weight (kg)".
        requireView().findViewById<TextInputLayout>(R.id.babyWeightInputLayout).apply {
            setPlaceHolderUnit("kg")
        }
        requireView().findViewById<TextInputLayout>(R.id.babySizeInputLayout).apply {
            setPlaceHolderUnit("cm")
        }
        requireView().findViewById<TextInputLayout>(R.id.momWeightInputLayout).apply {
            setPlaceHolderUnit("kg")
        }
        requireView().findViewById<TextInputLayout>(R.id.dadWeightInputLayout).apply {
            setPlaceHolderUnit("kg")
        }

        // The observer is bound to the view lifecycle so it stops when the view is destroyed; null
        // emissions are ignored.
        viewModel.progressData.observe(viewLifecycleOwner) { progressData ->
            progressData ?: return@observe

            // A null value leaves the field as typed, while an empty string clears it by setting
            // null text.
            progressData.babyWeight?.let {
                requireView().findViewById<TextInputEditText>(R.id.babyWeightEditText)
                    .apply { setText(if (it.isNotEmpty()) it else null) }
            }
            progressData.babySize?.let {
                requireView().findViewById<TextInputEditText>(R.id.babySizeEditText)
                    .apply { setText(if (it.isNotEmpty()) it else null) }
            }
            progressData.motherWeight?.let {
                requireView().findViewById<TextInputEditText>(R.id.momWeightEditText)
                    .apply { setText(if (it.isNotEmpty()) it else null) }
            }
            progressData.coParentWeight?.let {
                requireView().findViewById<TextInputEditText>(R.id.dadWeightEditText)
                    .apply { setText(if (it.isNotEmpty()) it else null) }
            }
        }
    }

    /**
     * Reads all four fields at click time and passes them with the currently selected file; the
     * lambda runs as the view model's completion callback.
     */
    private fun onClickSave() {
        val babyWeight = requireView().findViewById<TextInputEditText>(R.id.babyWeightEditText).toText()
        val babySize = requireView().findViewById<TextInputEditText>(R.id.babySizeEditText).toText()
        val momWeight = requireView().findViewById<TextInputEditText>(R.id.momWeightEditText).toText()
        val dadWeight = requireView().findViewById<TextInputEditText>(R.id.dadWeightEditText).toText()

        viewModel.save(
            babyWeight, babySize, momWeight, dadWeight,
            requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout).file
        ) {
            // The empty bundle only signals under "progressDataEdit" that an edit completed;
            // listeners receive no data.
            setFragmentResult("progressDataEdit", Bundle.EMPTY)
            (activity as? MainActivity)?.onNavigateUp()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the selector's request code is consumed here; any other code goes to the default
        // handling.
        when (requestCode) {
            FileSelectorLayout.REQUEST_CODE -> {
                requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout)
                    .onRequestPermissionsResult(grantResults)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Every result is offered to the selector with its request code before super sees it.
        requireView().findViewById<FileSelectorLayout>(R.id.fileSelectorLayout)
            .onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        activity?.onNavigateUp()
    }

    companion object {
        @JvmStatic
        fun newInstance(progressData: ProgressData) =
            ProgressDataEditFragment().apply {
                // Both the id and the whole record are stored, but this class itself reads back
                // only "progressdata".
                arguments = Bundle().apply {
                    putLong("id", progressData.id)
                    putParcelable("progressdata", progressData)
                }
            }
    }
}

internal fun TextInputLayout.setPlaceHolderUnit(unit: String) {
    // A null hint gives null from contains, which is not false, so nothing changes; a hint already
    // holding the unit is also left alone, so calling this again on a recreated view does not
    // produce "Weight (kg) (kg)".
    if (hint?.contains(unit) == false) hint = "$hint ($unit)"
}
