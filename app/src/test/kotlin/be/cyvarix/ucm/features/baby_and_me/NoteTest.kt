/*
 * Drives the app through AppDriver to create, share, edit and delete timeline notes with a photo,
 * and checks how a Note is turned into JSON. Each test signs in its own account and reads what the
 * fake backend stored through notes(), so notes from other tests never count. addNote must run
 * before pickPhoto, because addNote assigns the lateinit driver d that pickPhoto uses. The photo
 * is handed back to the app's gallery request as a file URI, and its bytes are later compared with
 * the upload the backend received.
 */
package be.cyvarix.ucm.features.baby_and_me

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.features.baby_and_me.TimelineTest.Companion.bornTwins
import be.cyvarix.ucm.features.baby_and_me.note.NoteDialogFragment
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Note
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.User
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Date

/** J19: notes with a photo on the timeline, and shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteTest {
    /**
     * JUnit builds a new instance for each test method, so the nanosecond suffix gives every test
     * a fresh account.
     */
    private val email = "notes${System.nanoTime()}@example.be"
    private lateinit var d: AppDriver

    /**
     * Looks the user up by email on every call and keeps that user's notes only; the !! throws if
     * the account was never created, so this works only after signIn.
     */
    private fun notes() = AppDriver.backend.state.let { s -> s.notes.values.filter { it.userId == s.userByEmail(email)!!.id } }

    private fun addNote(message: String) {
        // Waits for the timeline's week header before tapping the floating menu, which is not on
        // screen before then.
        d = AppDriver().signIn(email).permit(false).until { shows("Semaine") }
        // Leaves the note dialog open with the message typed, so the caller can add a photo or
        // save.
        d.click("floatingMenu").click("menu_item_note").type("messageEdittext", message)
    }

    /** The gallery's answer, which the picker library reads. */
    private fun pickPhoto(): File {
        // The add button leads to the photo choice; the gallery entry must send a request out of
        // the app, which the next line checks.
        d.click("addButton").permit(true)
            .click(d.app.getString(R.string.timeline_note_add_photo)).click(d.app.getString(R.string.timeline_note_choose_from_galery))
        // d.outside records the intents the app sent outside; the last one must be the gallery
        // request.
        assertEquals(Intent.ACTION_GET_CONTENT, d.outside.last().action)
        val photo = File(d.app.cacheDir, "echo.jpg")
        // Writes a real 8x8 JPEG at quality 90, so the bytes the app reads and uploads form a
        // valid image.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Once the photo is accepted, the add button's label changes to the edit label, so waiting
        // for that label shows the answer was taken.
        d.answer(Intent().setData(Uri.fromFile(photo))).until { shows("addButton: " + app.getString(R.string.app_edit)) }
        return photo
    }

    @Test
    fun `J19 add a note with a photo, share it, edit it without the photo, delete it`() {
        addNote("Premier coup de pied")
        val photo = pickPhoto()
        d.click("buttonCreate").until { shows("Premier coup de pied") }
        val sent = notes().single()
        // The upload must match the picked file byte for byte, so nothing is re-encoded on the
        // way.
        assertArrayEquals(photo.readBytes(), sent.media!!.bytes)

        // Cleared so that single() below sees only the share intent.
        d.outside.clear()
        d.click("shareDefaultButton").until { outside.isNotEmpty() }
        // The recorded intent carries the real share intent in EXTRA_INTENT, as a chooser does.
        val share = d.outside.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        assertEquals("Premier coup de pied", share.getStringExtra(Intent.EXTRA_TEXT))
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served by the app's own provider authority, the package name followed by
        // ".provider".
        assertEquals("${d.app.packageName}.provider", shared.authority)
        // The shared image is also written, non-empty, under the public Pictures directory in a
        // UCM folder, named as the URI's last segment.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UCM/${shared.lastPathSegment}").length() > 0)

        // In edit mode, the add button followed by delete drops the photo before saving, which the
        // null media check below confirms.
        d.click("editButton").type("messageEdittext", "Premier coup de pied, à 21 semaines")
            .click("addButton").click(d.app.getString(R.string.app_button_delete)).click("buttonCreate").until { shows("à 21 semaines") }
        assertEquals("Premier coup de pied, à 21 semaines", notes().single().content)
        assertNull(notes().single().media)

        // md_buttonDefaultPositive confirms the deletion dialog; the test then waits until the
        // note's text is gone from the screen.
        d.click("editButton").click("deleteButton").click("md_buttonDefaultPositive").until { !shows("Premier coup de pied") }
        assertTrue(notes().isEmpty())
        // The local Realm copy must be gone too, not only the backend's note.
        assertNull(Realm.getDefaultInstance().use { it.where(Note::class.java).equalTo("id", sent.id).findFirst() })
    }

    @Test
    fun `a note needs a message, and an edit that keeps the photo sends it no more`() {
        // The message is left empty so that saving must be refused.
        addNote("")
        pickPhoto()
        // There is no until here, since nothing is expected to load.
        d.click("buttonCreate")
        assertTrue(notes().isEmpty())
        assertTrue(d.shows(d.app.getString(R.string.forms_error_fill_all_fields)))

        // The dialog fragment is taken from its edit text now, while that view still exists, so
        // its observer can be read after the dialog closes.
        val dialog = FragmentManager.findFragment<NoteDialogFragment>(d.find("messageEdittext"))
        d.type("messageEdittext", "Ventre à 20 semaines").click("buttonCreate").until { shows("Ventre à 20 semaines") }
        // noteObserver carries the note as the server saved it, which the timeline receives.
        assertEquals("the timeline is handed the note saved", "Ventre à 20 semaines", (dialog.noteObserver.value as Note).content)
        val upload = notes().single().media
        d.click("editButton").type("messageEdittext", "Ventre à 20 semaines, de profil").click("buttonCreate").until { shows("de profil") }
        assertEquals("Ventre à 20 semaines, de profil", notes().single().content)
        // assertSame proves the backend still holds the very same upload object, so the edit that
        // kept the photo did not send it again.
        assertSame(upload, notes().single().media)
    }

    @Test
    fun `a note's born baby starts chosen, and a tap on it leaves it out`() {
        // bornTwins replaces the seeded babies with two born ones; the header names the first of
        // them.
        d = AppDriver().signIn(email) { p -> bornTwins(p) }.permit(false).until { shows("Lou a 3 semaines") }
        d.click("floatingMenu").click("menu_item_note")
        val spinner = d.find("childrenSpinner") as TextView
        // The spinner starts with the baby shown on the timeline already chosen.
        assertEquals("Lou", spinner.text.toString())
        val time = SystemClock.uptimeMillis()
        // A tap is dispatched as a down and an up event at point (1,1), both with the same
        // timestamp.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) spinner.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1f, 1f, 0))
        // find throws while the list is absent, so runCatching turns that into false and the wait
        // goes on.
        d.settle().until { runCatching { find("recyclerView") }.isSuccess && shows("Max") }
        // Tapping the chosen baby leaves it out and tapping the other picks it, so the spinner
        // then names only the second.
        d.click("Lou").click("Max")
        assertEquals("Max", spinner.text.toString())
    }

    @Test
    fun `a note names the pregnancy of unborn twins, and the babies once born`() {
        // Pregnancy 7 holds two babies with no birthdate, and pregnancy 8 one born baby; all are
        // stored in Realm so toJson can resolve the ids.
        val twins = Pregnancy().apply { id = 7; babies.add(Baby().apply { id = 71 }); babies.add(Baby().apply { id = 72 }) }
        val born = Pregnancy().apply { id = 8; babies.add(Baby().apply { id = 81; birthdate = Date() }) }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.insertOrUpdate(User().apply { pregnancies.add(twins); pregnancies.add(born) }) } }
        // Each note refers to its babies by id only; toJson looks them up.
        fun sent(vararg ids: Long) = Note().apply { ids.forEach { id -> babies.add(Baby().apply { this.id = id }) } }.toJson()
        // Babies not yet born are sent as their pregnancy's id.
        assertEquals(7L, sent(71, 72).getLong("pregnancy_id"))
        // A born baby is sent in "babies" as a string of ids.
        assertEquals("81", sent(81).getString("babies"))
    }
}
