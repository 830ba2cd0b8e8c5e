/*
 * Shows a dialog that creates a new note or edits or deletes an existing one. An edit is started
 * by passing only the note id in the arguments. onViewCreated reloads a detached copy of the note
 * from Realm, fills the form, locks the children spinner and shows the delete button. Saving
 * builds the note from the form, sends it to the create or edit API call depending on its id, and
 * publishes it through noteObserver. Deleting asks for confirmation, calls the API, removes the
 * local Realm row and publishes the note through deletedNoteObserver.
 */
package be.cyvarix.ucm.features.baby_and_me.note

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.isValid
import be.cyvarix.ucm.extensions.resizePercentage
import be.cyvarix.ucm.extensions.setMaxLength
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.interfaces.TimeLineEntry
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.UCMFile
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.ResponseCallback
import be.cyvarix.ucm.views.FileSelectorLayout

import com.afollestad.materialdialogs.MaterialDialog

import io.realm.Realm
import io.realm.kotlin.where

import kotlinx.android.synthetic.main.dialog_fragment_note.view.*

class NoteDialogFragment : DialogFragment() {

    // Detached copy of the note being edited, loaded in onViewCreated; null means the dialog is in
    // create mode.
    private var mNote: Note? = null

    /**
     * Callback for note modified/created
     */
    val noteObserver = MutableLiveData<TimeLineEntry>()
    // Receives the deleted note, but only after the server call succeeds and the local Realm row
    // is removed.
    val deletedNoteObserver = MutableLiveData<TimeLineEntry>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_note, container, false)
    }

    /**
     * On get-dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The title is removed and the window background made transparent, so only the
            // inflated layout's own background is visible.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    /**
     * On view created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Send button
        requireView().buttonCreate.setOnClickListener(onButtonCreateClickListener)

        // Message
        requireView().messageEdittext.setMaxLength(200)

        // Children
        requireView().childrenSpinner.fragmentMamanger = activity?.supportFragmentManager

        // Media selector
        requireView().fileSelectorLayout.setup(this)

        // If edit: load the note
        val args = arguments
        // A missing argument reads as 0, the same as a new note's id, so both give create mode.
        // copyFromRealm detaches the result, so it stays usable after `use` closes the Realm
        // instance and can be changed outside a transaction.
        mNote = args?.getLong("id", 0)?.takeIf { n -> n != 0L }?.let { id ->
            Realm.getDefaultInstance().use { r ->
                r.where<Note>().equalTo("id", id).findFirst()?.let { r.copyFromRealm(it) }
            }
        }
        mNote?.let { note ->

            // Fill message
            requireView().messageEdittext.setText(note.content)
            // Moves the cursor to the end of the prefilled text.
            requireView().messageEdittext.setSelection(requireView().messageEdittext.length())

            // Show media
            if (!note.media.isNullOrEmpty()) {
                // The note's media fields are copied into a UCMFile so the selector shows the
                // current attachment.
                requireView().fileSelectorLayout.file =
                    UCMFile().apply {
                        media = note.media
                        mediaType = note.mediaType
                        mediaName = note.mediaName
                        mediaMedium = note.mediaMedium
                        mediaVideo = note.mediaVideo
                    }
            }

            // Set selected baby
            requireView().childrenSpinner.selectedbabies = if (note.pregnancy != null) {
                // Babies of the note's pregnancy take precedence over the note's own babies list.
                note.pregnancy?.babies
            } else {
                note.babies
            }
            // Disable spinner
            requireView().childrenSpinner.isEnabled = false

            // Update title
            requireView().buttonCreate.setText(R.string.timeline_event_edit)
            requireView().titleTextView.setText(R.string.timeline_note_edit_note_title)

            // Show delete button
            requireView().deleteButton.show()
            // On delete clicked
            requireView().deleteButton.setOnClickListener(onClickDelete)
        }
    }

    /**
     * Delete button clicked
     */
    private val onClickDelete = View.OnClickListener {
        askDelete()
    }

    /**
     * Ask confirmation before deleting
     */
    private fun askDelete() {
        MaterialDialog.Builder(requireContext())
            .title(R.string.app_button_delete)
            .content(R.string.notes_dialog_confirmation_delete_message)
            .positiveText(android.R.string.yes)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ ->
                delete()
            }
            .build()
            .show()
    }

    /**
     * Delete this note
     */
    private fun delete() {
        mNote?.let { note ->
            ApiRetriever.deleteNote(note, ResponseCallback({
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        // Looked up again by id because the note is a detached copy. If no row
                        // matches, nothing is deleted locally, but the observer is still notified.
                        it.where<Note>().equalTo("id", note.id).findFirst()?.deleteFromRealm()
                    }
                }
                deletedNoteObserver.postValue(note)
                this.dismiss()
            }))
        }
    }

    /**
     * On request permissions result
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission request made by the file selector
        if (requestCode == FileSelectorLayout.REQUEST_CODE) {
            // Only requests carrying the selector's own code go to it; everything else goes to the
            // default handling.
            requireView().fileSelectorLayout.onRequestPermissionsResult(grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Listen to activity results from a file selection
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is passed to the selector, which checks the request code itself.
        requireView().fileSelectorLayout.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * On resume:
     * -> Resize dialog
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the dialog is resized again when it returns from another screen
        // such as a file picker.
        resizePercentage(0.9f, -2f)
    }

    /**
     * Button create click listener
     */
    private val onButtonCreateClickListener = View.OnClickListener {
        if (checkFields()) {

            // Disable button
            requireView().buttonCreate.isEnabled = false

            // In edit mode the loaded copy is reused. Its files are always replaced by the
            // selector's current file, so there is zero or one entry.
            val note = mNote ?: Note()
            note.content = requireView().messageEdittext.text.toString()
            note.files.clear()
            requireView().fileSelectorLayout.file?.let { note.files.add(it) }

            // Babies are added only for new notes; when editing, the spinner is disabled and the
            // existing babies are kept.
            if (note.id == 0L) {
                note.babies.addAll(requireView().childrenSpinner.selectedbabies ?: emptyList())
            }

            requireView().loadingLayout.showLoading(R.string.app_loading)

            // On success, the locally built note object is posted and the dialog is closed. On
            // failure, the button is re-enabled and the error message is shown in the loading
            // layout, so the user can retry.
            ResponseCallback(
                {
                    activity?.runOnUiThread {
                        requireView().buttonCreate.isEnabled = true
                    }
                    // Observers receive the note that was saved.
                    noteObserver.postValue(note)
                    dismiss()
                },
                { e ->
                    activity?.runOnUiThread {
                        requireView().buttonCreate.isEnabled = true
                        requireView().loadingLayout.showError(e?.message)
                    }
                }
            ).apply {
                // An id of 0 marks a note that has not been created yet, for example 0 goes to
                // createNote and 42 goes to editNote.
                if (note.id == 0L) {
                    ApiRetriever.createNote(note, this)
                } else {
                    ApiRetriever.editNote(note, this)
                }
            }
        }
    }

    /**
     * Check fields
     * @return true if everything is ok
     */
    private fun checkFields(): Boolean {
        // `and` does not short-circuit, so both fields are always validated and each can show its
        // own error.
        return requireView().childrenSpinner.isValid(R.string.forms_error_fill_all_fields) and
                requireView().messageEdittext.isValid(R.string.forms_error_fill_all_fields)
    }

    companion object {

        val TAG = "NoteDialogFragment"

        /**
         * Only the id goes into the arguments; the dialog rereads the note from Realm. A null note
         * leaves the arguments unset, which gives create mode.
         */
        fun newInstance(note: Note? = null) = NoteDialogFragment().apply {
            if (note != null) {
                arguments = Bundle().apply {
                    putLong("id", note.id)
                }
            }
        }
    }
}
