/*
 * Tests full-screen media: a video attached to a note opens VideoActivity, an article's image
 * opens ImageActivity, ImageActivity shows a PDF icon or loads a path without an extension, and
 * PDFHelper downloads a PDF into the public Documents folder. The video upload is placed in the
 * fake backend and attached to a note for the user's babies while signIn seeds the account.
 * image() builds ImageActivity directly with Robolectric, runs it through setup and returns its
 * zoomable view. Results are read from the files written and from Robolectric shadows.
 */
package be.cyvarix.ucm.features.main

import android.os.Environment
import android.view.View
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.backend.Note
import be.cyvarix.ucm.backend.Upload
import be.cyvarix.ucm.features.media.ImageActivity
import be.cyvarix.ucm.features.media.VideoActivity
import be.cyvarix.ucm.helpers.PDFHelper
import be.cyvarix.ucm.models.UCMFile
import com.jsibbold.zoomage.ZoomageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant

/** Media (J11): a picture or a video tapped opens full screen; a PDF downloaded and opened. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val state = AppDriver.backend.state
    /**
     * Its 64 bytes are all zero; only the path handed to the player is checked.
     */
    private val video = Upload("/uploads/notes/kick.mp4", "kick.mp4", "video/mp4", ByteArray(64))

    private fun image(path: String) = Robolectric.buildActivity(ImageActivity::class.java,
        ImageActivity.newIntent(AppDriver().app, UCMFile(path, "image/png"))).setup().get().findViewById<ZoomageView>(R.id.imageView)!!

    @Test
    fun j11_aTappedPictureOrVideoOpensFullScreen() {
        val d = AppDriver().signIn { p ->
            uploads[video.path] = video
            notes[newId()] = Note(newId(), p.userId, Instant.now()).apply { content = "Premier coup de pied"; babyIds = babiesOf(p).map { it.id }; media = video }
        }
        val list = d.activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Scrolls down 200 pixels at a time until the note is on screen.
        d.until { shows("Premier coup de pied").also { if (!it) list.scrollBy(0, 200) } }
        var row = d.find("Premier coup de pied")
        // Walks up from the text to the first ancestor that holds a mediaLayout, which is the
        // note's row.
        while (row.findViewById<View>(R.id.mediaLayout) == null) row = row.parent as View
        assertTrue(row.findViewById<View>(R.id.imageView)!!.isShown)
        row.findViewById<View>(R.id.imageView)!!.performClick()
        d.until { activity is VideoActivity }
        // The player is given the server URL followed by the upload's path.
        assertEquals(AppConstants.SERVER_URL + video.path, shadowOf(d.activity.findViewById<VideoView>(R.id.videoView)).videoPath)
        d.click("cross")
        assertTrue(d.activity is MainActivity)
        d.click("menu_articles").until { shows("L'allocation de naissance") }.click("L'allocation de naissance")
            .until { screen().contains("teaserTextview") }.click("imageView").until { activity is ImageActivity }
        // Waits until the image has loaded into the view before closing it.
        d.until { (find("imageView") as ZoomageView).drawable != null }.click("cross")
        assertTrue(d.activity is MainActivity)
    }

    @Test
    fun aPdfShowsItsIconAndAPathWithoutExtensionStillLoads() {
        // A PDF path shows the PDF icon resource.
        assertEquals(R.drawable.ic_pdf, shadowOf(image("/uploads/notes/Rapport.pdf").drawable).createdFromResId)
        // A path without an extension passes as long as the activity is built without throwing.
        image("/uploads/notes/scan")
    }

    @Test
    fun aPdfIsDownloadedThenOffersToOpenIt() {
        val d = AppDriver().signIn()
        // 40,000 bytes whose values run 0 to 255 over and over, so the saved file can be compared
        // byte for byte.
        val pdf = Upload("/uploads/docs/guide.pdf", "guide.pdf", "application/pdf", ByteArray(40_000) { it.toByte() })
        synchronized(state) { state.uploads[pdf.path] = pdf }
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
        // A missing file makes the download dialog go away and writes no file.
        PDFHelper(d.activity, AppConstants.SERVER_URL + "/uploads/docs/missing.pdf", "missing.pdf").execute()
        d.until { !shows(app.getString(R.string.terms_pdf_download_dialog_message)) }
        assertFalse(File(documents, "missing.pdf").exists())
        PDFHelper(d.activity, AppConstants.SERVER_URL + pdf.path, pdf.name).execute()
        d.until { shows(app.getString(R.string.terms_pdf_download_dialog_open_file_button)) }
        // The saved file matches the served bytes, and the dialog offers to open it.
        assertTrue(File(documents, pdf.name).readBytes().contentEquals(pdf.bytes))
    }
}
