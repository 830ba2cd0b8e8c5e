/*
 * A compound view that lets the user attach one image, video or PDF and shows what was picked. The
 * host must call setup with its fragment first, then forward onRequestPermissionsResult and
 * onActivityResult to this view. A tap on the add button asks for permissions, and a grant opens a
 * chain of dialogs that start one of the multipicker pickers. The picker's callback builds a
 * UCMFile and assigns it to file, whose setter redraws the view; isValid checks that file against
 * isMandatory.
 */
package be.cyvarix.ucm.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.colorFromAttr
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.helpers.PermissionHelper
import be.cyvarix.ucm.models.UCMFile

import com.kbeanie.multipicker.api.CacheLocation
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.CameraVideoPicker
import com.kbeanie.multipicker.api.FilePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.VideoPicker
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback
import com.kbeanie.multipicker.api.entity.ChosenFile
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.kbeanie.multipicker.api.entity.ChosenVideo
import com.kbeanie.multipicker.core.PickerManager

import kotlinx.android.synthetic.main.view_file_selector.view.*

import java.io.File
import java.lang.ref.WeakReference

class FileSelectorLayout : LinearLayout, ImagePickerCallback, VideoPickerCallback, FilePickerCallback, PermissionHelper.OnPermissionAskingListener {

    companion object {
        /**
         * These values of pickerType decide what the first dialog offers: 0 goes straight to the
         * photo dialog, 1 offers video, and any other value offers PDF.
         */
        const val PICKER_TYPE_IMAGES = 0
        const val PICKER_TYPE_IMAGES_AND_VIDEOS = 1
        const val PICKER_TYPE_IMAGES_AND_PDFS = 2
        /**
         * Passed to PermissionHelper as the request code for the permission prompt.
         */
        const val REQUEST_CODE = 7878
    }

    /**
     * This is lateinit and set only in setup, so a tap or a picker access before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var weakFragment: WeakReference<Fragment>
    /**
     * Holds the path returned when a camera picker is launched, so that onActivityResult can hand
     * it back to that picker before submitting the result.
     */
    private var mPickerPath: String? = null
    var pickerType : Int = PICKER_TYPE_IMAGES_AND_VIDEOS
    private lateinit var mPermissionHelper: PermissionHelper
    var isMandatory = false
    /**
     * Every assignment, including null from the delete option or clear, goes through updateUI, so
     * the view always matches this value.
     */
    var file : UCMFile? = null
        set(value) {
            field = value
            updateUI()
        }

    /**
     * These permissions are requested before any chooser opens; the map is handed to
     * PermissionHelper as is.
     */
    private val permissionsMap = hashMapOf(
            Manifest.permission.CAMERA to "  ",
            Manifest.permission.WRITE_EXTERNAL_STORAGE to ""
    )

    /**
     * Every picker is lazy and reads weakFragment when first used, so it binds to the fragment
     * given to setup. Only this camera video picker generates preview images; the gallery one does
     * not.
     */
    private val mCameraVideoPicker: CameraVideoPicker by lazy {
        val picker = CameraVideoPicker(weakFragment.get())
        picker.setVideoPickerCallback(this)
        picker.shouldGenerateMetadata(true)
        picker.shouldGeneratePreviewImages(true)
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR)
        picker
    }

    private val mCameraImagePicker: CameraImagePicker by lazy {
        val picker = CameraImagePicker(weakFragment.get())
        picker.setImagePickerCallback(this)
        picker.shouldGenerateMetadata(true)
        picker.shouldGenerateThumbnails(false)
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR)
        picker
    }

    private val mImagePicker: ImagePicker by lazy {
        val picker = ImagePicker(weakFragment.get())
        picker.setImagePickerCallback(this)
        picker.shouldGenerateMetadata(true)
        picker.shouldGenerateThumbnails(false)
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR)
        picker
    }

    private val mVideoPicker: VideoPicker by lazy {
        val picker = VideoPicker(weakFragment.get())
        picker.setVideoPickerCallback(this)
        picker.shouldGenerateMetadata(true)
        picker.shouldGeneratePreviewImages(false)
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR)
        picker
    }

    /**
     * Restricted to the application/pdf MIME type, and it reports back through onFilesChosen.
     */
    private val mPdfPicker: FilePicker by lazy {
        val picker = FilePicker(weakFragment.get())
        picker.setFilePickerCallback(this)
        picker.setMimeType("application/pdf")
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR)
        picker
    }

    /**
     * All four constructors inflate the same layout into this view and wire the add button, so the
     * view works whether it is built in code or from XML.
     */
    constructor(context: Context) : super(context) {
        LinearLayout.inflate(context, R.layout.view_file_selector, this)
        addButton.setOnClickListener {
            onClickAddFile()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LinearLayout.inflate(context, R.layout.view_file_selector, this)
        addButton.setOnClickListener {
            onClickAddFile()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LinearLayout.inflate(context, R.layout.view_file_selector, this)
        addButton.setOnClickListener {
            onClickAddFile()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LinearLayout.inflate(context, R.layout.view_file_selector, this)
        addButton.setOnClickListener {
            onClickAddFile()
        }
    }

    /**
     * Must run before the user can tap the button. The default title comes from a string resource.
     */
    fun setup(fragment: Fragment,
              type : Int = PICKER_TYPE_IMAGES_AND_VIDEOS,
              title : String = getString(R.string.timeline_note_media_title),
              mandatory: Boolean = false) {

        weakFragment = WeakReference(fragment)
        pickerType = type
        isMandatory = mandatory
        titleTextview.text = title
    }

    private fun onClickAddFile() {
        askPermissions()
    }

    private fun askPermissions() {
        // A new helper is built on each tap and kept in mPermissionHelper, which is lateinit too,
        // so onRequestPermissionsResult before any tap throws.
        mPermissionHelper = PermissionHelper(weakFragment.get()?.activity, weakFragment.get()!!, REQUEST_CODE, "", permissionsMap, this)
        mPermissionHelper.aksForPermissions()
    }

    private fun showChooser() {
        // For images only there is no first-level dialog: return leaves showChooser at once, so
        // list is only ever built by the else branch.
        val list = if (pickerType == PICKER_TYPE_IMAGES ) {
            showPicturesChooser()
            return
        } else  {
            // Example: images and videos with no file gives [photo, video, cancel]; type 2 gives
            // [photo, PDF, cancel].
            mutableListOf(
                    getString(R.string.timeline_note_add_photo),
                    if (pickerType == PICKER_TYPE_IMAGES_AND_VIDEOS) getString(R.string.timeline_note_add_video) else getString(R.string.form_add_pdf_file),
                    getString(R.string.app_cancel))
        }

        if (file != null) {
            // Index 2 puts delete before cancel, for example [photo, video, delete, cancel].
            list.add(2, getString(R.string.app_button_delete))
        }

        // Taps are matched by label text, not by index, so the inserted delete item cannot shift
        // the handling. Cancel matches no branch and only dismisses.
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.timeline_note_add_file_title))
                .setItems(list.toTypedArray(), { di, i ->
                    if (list[i] == getString(R.string.timeline_note_add_photo)) {
                        showPicturesChooser()
                    } else if (list[i] == getString(R.string.timeline_note_add_video)) {
                        showVideosChooser()
                    } else if (list[i] == getString(R.string.form_add_pdf_file)) {
                        mPdfPicker.pickFile()
                    }
                    else if (list[i] == getString(R.string.app_button_delete)) {
                        file = null
                    }
                    di.dismiss()
                })
                .show()
    }

    private fun showVideosChooser() {
        val items = arrayOf<CharSequence>(
                getString(R.string.timeline_note_take_video),
                getString(R.string.timeline_note_choose_from_galery),
                getString(R.string.app_cancel))
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.timeline_note_add_file_title))
                .setItems(items, { di, i ->
                    if (items[i] == getString(R.string.timeline_note_take_video)) {
                        // The camera picker returns its output path, which is kept for
                        // onActivityResult; the gallery pick at 204 needs none.
                        mPickerPath = mCameraVideoPicker.pickVideo()
                    } else if (items[i] == getString(R.string.timeline_note_choose_from_galery )) {
                        mVideoPicker.pickVideo()
                    }
                    di.dismiss()
                })
                .show()
    }

    private fun showPicturesChooser() {
        val items = arrayOf<CharSequence>(
                getString(R.string.timeline_note_take_photo),
                getString(R.string.timeline_note_choose_from_galery),
                getString(R.string.app_cancel))
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.timeline_note_add_file_title))
                .setItems(items, { di, i ->
                    if (items[i] == getString(R.string.timeline_note_take_photo)) {
                        // The path is stored for the same reason as in the video dialog.
                        mPickerPath = mCameraImagePicker.pickImage()
                    } else if (items[i] == getString(R.string.timeline_note_choose_from_galery )) {
                        mImagePicker.pickImage()
                    }
                    di.dismiss()
                })
                .show()
    }

    /**
     * Called by the file setter; the button text also switches between add and edit.
     */
    private fun updateUI() {
        if (file != null) {
            displayChosenFile()
        } else {
            displayEmptState()
        }

        setButtonTitle()
    }

    private fun setButtonTitle() {
        if (file != null) {
            addButton.setText(R.string.app_edit)
        } else {
            addButton.setText(R.string.app_add)
        }
    }

    private fun displayEmptState() {
        mediaLayout.hide()
        fileNameTextview.hide()
    }

    private fun displayChosenFile() {

        // The let block runs only if file is still non-null when it is read.
        file?.let { ucmFile ->
            mediaLayout.hide()

            // Example: "application/pdf" contains "pdf", so only the name is shown. "image/jpeg"
            // matches neither, so the media is handed to mediaLayout for preview.
            if (ucmFile.mediaType != null && (ucmFile.mediaType?.contains("file") == true || ucmFile.mediaType?.contains("pdf") == true)) {
                fileNameTextview.text = ucmFile.mediaName
                fileNameTextview.show()
            } else {
                fileNameTextview.hide()
                mediaLayout.media = ucmFile
            }

        }
    }

    private fun getString(id: Int) : String {
        return context.getString(id)
    }

    fun clear() {
        file = null
    }

    /**
     * Only the first chosen item is used; a null or empty list is ignored. The same applies to
     * images and files below.
     */
    override fun onVideosChosen(chosenVideos: MutableList<ChosenVideo>?) {
        chosenVideos?.firstOrNull()?.let {
            createUCMFile(it)
        }
    }

    override fun onImagesChosen(chosenImages: MutableList<ChosenImage>?) {
        chosenImages?.firstOrNull()?.let {
            createUCMFile(it)
        }
    }

    override fun onFilesChosen(chosenPdfs: MutableList<ChosenFile>?) {
        chosenPdfs?.firstOrNull()?.let {
            createUCMFile(it)
        }
    }

    /**
     * Every ChosenImage and ChosenVideo passed here is a ChosenFile, so one builder serves all
     * three callbacks. Both media and mediaMedium get the original path, and mediaVideo is set
     * only when the new UCMFile reports isVideo.
     */
    private fun createUCMFile(chosenFile: ChosenFile) {
        val ucmFile = UCMFile()
        ucmFile.mediaType = chosenFile.mimeType
        ucmFile.mediaName = chosenFile.displayName
        ucmFile.media = chosenFile.originalPath
        ucmFile.mediaMedium = chosenFile.originalPath
        if (ucmFile.isVideo) {
            ucmFile.mediaVideo = ucmFile.media
        }

        // Assigning file redraws the view. For a mandatory field, isValid then restyles the title
        // so an earlier warning clears.
        file = ucmFile
        if (isMandatory) {
            isValid()
        }
    }

    override fun onError(error: String?) {}

    @Suppress("VIRTUAL_MEMBER_HIDDEN") // android-all shows View's hidden onActivityResult; the SDK does not
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Request codes used by the multipicker library for each picker
            val picker: PickerManager = when (requestCode) {
                Picker.PICK_IMAGE_DEVICE -> mImagePicker
                Picker.PICK_IMAGE_CAMERA -> mCameraImagePicker
                Picker.PICK_VIDEO_DEVICE -> mVideoPicker
                Picker.PICK_VIDEO_CAMERA -> mCameraVideoPicker
                else -> mPdfPicker

            }

            // The camera pickers get back the path recorded in mPickerPath at launch before their
            // result is submitted.
            if (picker is CameraImagePicker) {
                picker.reinitialize(mPickerPath)
            } else if (picker is CameraVideoPicker) {
                picker.reinitialize(mPickerPath)
            }

            // submit processes the returned data and ends in one of this view's chooser callbacks.
            picker.submit(data)
        }
    }

    /**
     * The helper turns the grant results into a call to onPermissionGranted or
     * onPermissionNotGranted.
     */
    fun onRequestPermissionsResult(grantResults: IntArray) {
        mPermissionHelper.checkPermission(grantResults)
    }

    override fun onPermissionGranted() {
        showChooser()
    }

    override fun onPermissionNotGranted() {
    }
    /**
     * Returns whether a file is available whatever isMandatory is; the title is styled as a
     * warning only when both no file exists and the field is mandatory.
     */
    fun isValid() : Boolean {
        val available = isFileAvailable()

        if (!available && isMandatory) {
            titleTextview.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            titleTextview.setTextColor(context.colorById(R.color.color_failure_orange))
        } else {
            titleTextview.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            titleTextview.setTextColor(context.colorFromAttr(android.R.attr.textColorSecondary))
        }

        return available
    }
    /**
     * True only if file and its media path are non-null and a file exists at that path. For
     * example, a picked file later removed from the cache gives false.
     */
    fun isFileAvailable() : Boolean {
        file?.media?.let {
            return File(it).exists()
        }

        return false
    }
}
