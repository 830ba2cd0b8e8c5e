/*
 * Tests the pregnancy and born-baby screens end to end, and the Pregnancy, Baby and ProgressData
 * models: display names, Parcel round trips, choice of the current pregnancy and JSON form. The UI
 * tests take the user's or a baby's id from the signIn seeding lambda and, after each saved
 * change, check the fake backend's state, which is read afresh from AppDriver.backend on every
 * access. The model tests build objects with the pregnancy() and baby() helpers and, where a
 * lookup goes through the database, write them to the default Realm first.
 */
package be.cyvarix.ucm.features.baby_and_me

import android.os.Parcel
import android.os.Parcelable
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.features.baby_and_me.TimelineTest.Companion.bornTwins
import be.cyvarix.ucm.features.baby_and_me.TimelineTest.Companion.text
import be.cyvarix.ucm.models.Baby
import be.cyvarix.ucm.models.Pregnancy
import be.cyvarix.ucm.models.ProgressData
import be.cyvarix.ucm.models.User
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Baby & me: create, edit and delete a pregnancy or a born baby (J18), and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PregnancyTest {
    private val state get() = AppDriver.backend.state
    /**
     * The week header's text, or null while it is absent, so until keeps polling.
     */
    private val AppDriver.header get() = text("currentWeekTextview")

    @Test
    fun pregnancyIsEditedDeletedAndCreatedAgain() {
        // Filled when the backend seeds the account inside signIn.
        var user = 0L
        val d = AppDriver().signIn { p -> user = p.userId }.until { header == "Semaine 21" }
        // A second pregnancy is refused while one is under way.
        d.click("toolbarBabyelector").click("newPregnancyButton")
        assertTrue(d.shows("Une grossesse est déjà en cours"))
        // Two backs close the refusal and then the baby selector.
        d.back().back()
        // Entering 2 children brings a second name field, which the driver addresses as
        // "nameEdittext#2".
        d.click("action_timline_edit").type("childrenNumberEdittext", "2").type("nameEdittext", "Lou").type("nameEdittext#2", "Max")
        d.click("saveButton").until { shows("Lou et Max") }
        // Keeps only the babies whose pregnancy belongs to this user, in the order they were
        // entered.
        assertEquals(listOf("Lou", "Max"), state.babies.values.filter { state.pregnancies[it.pregnancyId]?.userId == user }.map { it.firstname })
        d.click("action_timline_edit").click("deleteButton").click("md_buttonDefaultPositive")
            .until { shows(RuntimeEnvironment.getApplication().getString(R.string.timeline_empty_view_message)) }
        assertTrue(state.pregnancies.values.none { it.userId == user })
        // Created from the last periods ten weeks ago: the birth is expected 40 weeks after them.
        val periods = state.today().minusWeeks(10)
        d.click("toolbarBabyImageview").click("newPregnancyButton")
            .type("lastPeriodsField", "%02d/%02d/%d".format(periods.dayOfMonth, periods.monthValue, periods.year))
            .type("nameEdittext", "Noa").click("saveButton").until { header == "Semaine 11" }
        // 280 days are 40 weeks after the first day of the last periods.
        assertEquals(periods.plusDays(280), state.pregnancies.values.single { it.userId == user }.presumedBirthdate)
    }

    @Test
    fun bornBabyIsRenamedThenDeleted() {
        var max = 0L
        // max receives Max's id from bornTwins; the header starts on Lou.
        val d = AppDriver().signIn { p -> max = bornTwins(p) }.until { header == "Lou a 3 semaines" }
        // The baby selected at start is Lou, whose id is kept so the rename can be checked.
        val lou = SharedPrefs.selectedBabyId
        d.click("toolbarBabyelector").click("Lou").click("action_timline_edit")
        d.type("nameEdittext", "Louise").click("saveButton").until { header == "Louise a 3 semaines" }
        assertEquals("Louise", state.babies[lou]?.firstname)
        // Deleting Lou moves the selection to Max, and he is the only baby left in that pregnancy.
        d.click("action_timline_edit").click("deleteButton").click("md_buttonDefaultPositive").until { header == "Max a 3 semaines" }
        assertEquals(listOf(max), state.babies.values.filter { it.pregnancyId == state.babies[max]?.pregnancyId }.map { it.id })
    }

    private fun pregnancy(id: Long, presumed: Date?, vararg babies: Baby) = Pregnancy().apply {
        // Baby references are wrapped in a fresh RealmList, with no database involved.
        this.id = id; presumedBirthdate = presumed; this.babies = RealmList<Baby>().apply { addAll(babies) }
    }

    private fun baby(id: Long, name: String?, born: Date? = null) = Baby().apply { this.id = id; this.name = name; birthdate = born }

    /**
     * Writes the object to a Parcel and rewinds to position 0, since reading starts at the current
     * position, which is the end after writing. It then reads a new object with creator and
     * recycles the parcel.
     */
    private fun <T : Parcelable> T.parcelled(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun namesAreJoinedWithAndBeforeTheLast() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Lou", pregnancy(1, null, baby(2, "Lou")).displayBabiesNames(context))
        // Names are joined by commas, with "et" before the last one.
        assertEquals("Lou, Max et Noa", pregnancy(1, null, baby(2, "Lou"), baby(3, "Max"), baby(4, "Noa")).displayBabiesNames(context))
    }

    @Test
    fun parcelsKeepPregnanciesBabiesAndWeeks() {
        val copy = pregnancy(1, Date(0), baby(2, "Lou"), baby(3, "Max", Date(0))).parcelled(Pregnancy.CREATOR)
        assertEquals(listOf("Lou", "Max"), copy.babies.map { it.name })
        // After unparcelling, each baby points back to the copied pregnancy itself.
        assertSame(copy, copy.babies[1].pregnancy)
        assertEquals(Date(0), copy.babies[1].birthdate)
        // One UserProgressData entry is enough; after the round trip userProgressData reads its
        // mother weight back as "68".
        val week = ProgressData().apply { id = 1020; weekNumber = 20; userProgressDatas = listOf(ProgressData.UserProgressData(5, null, "0,3", "68", null, 1)) }
            .parcelled(ProgressData.CREATOR)
        assertEquals(listOf(1020L, 20L, "68"), listOf(week.id, week.weekNumber.toLong(), week.userProgressData?.motherWeight))
    }

    @Test
    fun theCurrentPregnancyIsTheFirstUnbornOneWithADate() {
        val expected = pregnancy(3, Date(), baby(30, "Noa"))
        // Pregnancy 1 has a born baby and pregnancy 2 no date, so only pregnancy 3 is both unborn
        // and dated.
        val user = User().apply { pregnancies.addAll(listOf(pregnancy(1, Date(0), baby(10, "Lou", Date(0))), pregnancy(2, null, baby(20, null)), expected)) }
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.copyToRealmOrUpdate(user) } }
        assertEquals(3L, Pregnancy.currentPregnancy()?.id)
        SharedPrefs.selectedBabyId = 20
        // The pregnancy of the selected baby is found through the baby's id, even when that
        // pregnancy has no date.
        assertEquals(2L, Pregnancy.selectedBabyPregnancy()?.id)
        // Looking up the selected baby's pregnancy does not set the stored pregnancy id.
        assertNull(SharedPrefs.selectedPregnancyId)
        SharedPrefs.selectedPregnancyId = 2
        assertEquals(2L, SharedPrefs.selectedPregnancyId)
    }

    @Test
    fun pregnancyIsSentWithoutBlankNamesNorUnsavedIds() {
        // Locale.ROOT makes the parse independent of the device locale.
        val birth = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse("2027-05-04 12:00")
        val json = pregnancy(1, birth, baby(0, " "), baby(7, "Lou")).toJson()
        assertEquals("2027-05-04", json.getString("presumed_birthdate"))
        val babies = json.getJSONArray("babies")
        // A baby with id 0 counts as unsaved and is sent without an id key.
        assertFalse(babies.getJSONObject(0).has("id"))
        // A blank name is sent as JSON null rather than as spaces.
        assertTrue(babies.getJSONObject(0).isNull("firstname"))
        assertEquals(7L, babies.getJSONObject(1).getLong("id"))
    }
}
