/*
 * Drives the signed-in app through its Near me tab under Robolectric and checks which partners
 * reach the map markers, the list rows and the details page when searching by location, by
 * postcode or with neither. Tests reach the map through the activity's fragment tree, and reach
 * the list by clicking imageViewViewPager once the map has markers. Some tests call
 * NearMeViewModel directly and wait on its mPartnersData. One test holds the backend's state lock
 * so that a back press lands before the server's answer.
 */
package be.cyvarix.ucm.features.near_me

import android.location.Location
import android.os.Parcel
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import be.cyvarix.ucm.AppDriver
import be.cyvarix.ucm.R
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Partner
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** J27: partners near me, by location, by postcode or unfiltered; categories; map, list and details. */
@RunWith(RobolectricTestRunner::class)
class NearMeTest {

    /** DataManager, a Kotlin object, outlives the app between tests: each test starts as a fresh app would. */
    @Before
    fun noKnownLocation() {
        // A null location means no position is known yet, so each test must set one or fall back
        // to the postcode or to all partners.
        DataManager.userLocation.value = null
    }

    /** The Near me tab, its location permission answered. */
    private fun AppDriver.nearMe(granted: Boolean) = click("menu_near_me").permit(granted).until { map().markers.isNotEmpty() }

    /**
     * Finds the single PartnersMapFragment at any nesting depth and asks it for its map. The
     * callback sets map later, so settle(100) must run before map!!, which throws if the map never
     * arrived. single() throws when no map fragment is attached, and also when there is more than
     * one.
     */
    private fun AppDriver.map(): GoogleMap {
        // Lists each fragment before its children, so nested fragments are covered at every level.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        var map: GoogleMap? = null
        all((activity as FragmentActivity).supportFragmentManager).filterIsInstance<PartnersMapFragment>().single().getMapAsync { map = it }
        settle(100)
        return map!!
    }

    private fun AppDriver.firstMarker() = map().markers.first().title
    private fun AppDriver.firstRow() = (find("nameTextview") as TextView).text.toString()

    /**
     * Opens the postcode search, types the postcode and fires IME_ACTION_SEARCH on the field, as
     * the keyboard's search key would. It then settles so the results can arrive.
     */
    private fun AppDriver.searchPostcode(postcode: String) = click("action_postcode_search").type("postCodeEdittext", postcode).apply {
        (find("postCodeEdittext") as EditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }.settle()

    // region the job, from the start

    @Test
    fun partnersNearMeShowOnTheMapAndInTheListAndOpenTheirDetails() {
        // From these coordinates the nearest partner is Agence de Namur, 0.5 km away, and all 12
        // partners get a marker.
        val d = AppDriver().signIn().permit().at(50.4651, 4.8652).nearMe(granted = true)
        assertEquals(12, d.map().markers.size)
        assertEquals("Agence de Namur", d.firstMarker())
        // Switches from the map to the list, whose first row must be the same nearest partner.
        d.click("imageViewViewPager")
        assertEquals("Agence de Namur", d.firstRow())
        assertTrue(d.shows("distanceTextView: 0.5 km"))
        assertTrue(d.shows("categoryTextview: Agences"))

        d.click("Agence de Namur", 1000)
        assertTrue(d.shows("40 Rue de Fer, 5000 Namur"))
        assertTrue(d.shows("phoneNumberTextview: +32 81 00 00 06"))

        d.back().click("imageViewViewPager")
        // Tapping a marker's info window also opens that partner's details, here for a partner
        // other than the first.
        d.map().let { map -> map.performInfoWindowClick(map.markers.first { it.title == "Maternité des Tilleuls" }) }
        assertTrue(d.settle().shows("55 Rue de Bruxelles, 5000 Namur"))

        // Back is pressed while the partner's answer is on its way: it comes once the details have closed.
        synchronized(AppDriver.backend.state) { d.back().click("imageViewViewPager").click("Agence de Namur", 100).activity.onBackPressed() }
        // Gives the held-back answer time to arrive after the details have closed, so the list,
        // not the details page, must still be showing.
        Thread.sleep(1500)
        assertTrue(d.settle().shows("nameTextview: Agence de Namur"))
    }

    @Test
    fun theMapShowsItsPartnersAgainAfterTheLanguageChanges() {
        val d = AppDriver().signIn().permit().at(50.4651, 4.8652).nearMe(granted = true)
        d.click("menu_settings").click("languageButton").click("Deutsch", 100).click("md_buttonDefaultPositive").until { shows("Alle akzeptieren") }
        // Reopening the tab after the switch to German must draw the markers again.
        d.click("menu_near_me").until { map().markers.isNotEmpty() }
        assertEquals(12, d.map().markers.size)
    }

    // endregion
    // region where the partners are searched from

    @Test
    fun withoutLocationTheProfilesPostcodeIsUsed() {
        // The location permission is refused and the profile has postcode 4000, so the search
        // starts from that postcode.
        val d = AppDriver().signIn { p -> users.getValue(p.userId).zipcode = "4000" }.permit().nearMe(granted = false)
        assertEquals("Sage-femme à domicile Meuse", d.firstMarker())
    }

    @Test
    fun withoutLocationNorPostcodeAllPartnersAreShown() {
        // With neither a location nor a postcode, all 12 partners show and no distance is
        // displayed, since there is no point to measure from.
        val d = AppDriver().signIn { p -> users.getValue(p.userId).zipcode = null }.permit().nearMe(granted = false)
        assertEquals(12, d.map().markers.size)
        assertFalse(d.shows("distanceTextView"))
    }

    @Test
    fun aTypedPostcodeIsSearchedAlsoAfterComingBackToTheTab() {
        val d = AppDriver().signIn().permit().at(50.4651, 4.8652).nearMe(granted = true)
        // The tab is left and reopened before the search, and postcode 6000 must put Pharmacie de
        // la Gare first on both the map and the list.
        d.click("menu_help_services").click("menu_near_me").searchPostcode("6000")
        assertEquals("Pharmacie de la Gare", d.firstMarker())
        d.click("imageViewViewPager")
        assertEquals("Pharmacie de la Gare", d.firstRow())
    }

    @Test
    fun aNewPositionIsSearchedEvenOnTheSameLatitude() {
        val d = AppDriver()
        val model = NearMeViewModel(d.app)
        model.loadNearestPartnersFromMe(50.6426, 5.5797)
        d.until { model.mPartnersData.value?.firstOrNull()?.name == "Sage-femme à domicile Meuse" }
        // The latitude stays at 50.6426 and only the longitude moves, from 5.5797 to 6.0339. The
        // first partner must change from Sage-femme à domicile Meuse to Klinik am Hang.
        model.loadNearestPartnersFromMe(50.6426, 6.0339)
        d.until { model.mPartnersData.value?.firstOrNull()?.name == "Klinik am Hang" }
    }

    // endregion
    // region what is shown

    @Test
    fun theCategoryBarHidesAndShowsItsPartners() {
        val d = AppDriver().signIn().permit().at(50.4651, 4.8652).nearMe(granted = true)
        // The category button toggles: its partners leave the map while the others keep their
        // order, and a second click brings back all 12.
        d.click("Maternité")
        assertEquals(listOf("Agence de Namur", "Pharmacie du Centre"), d.map().markers.take(2).map { it.title })
        assertTrue(d.map().markers.none { it.title == "Maternité des Tilleuls" })
        d.click("Maternité")
        assertEquals(12, d.map().markers.size)
    }

    @Test
    fun distancesAreInKilometresAsTheServerGivesThem() {
        val d = AppDriver()
        val model = NearMeViewModel(d.app)
        model.loadNearestPartnersFromMe(50.4651, 4.8652)
        val partners = d.until { model.mPartnersData.value != null }.let { model.mPartnersData.value!! }
        // Keeps the server's distances by name before sortPartners works out its own from here.
        val fromServer = partners.associate { it.name to it.distance }
        val here = Location("").apply { latitude = 50.4651; longitude = 4.8652 }
        model.sortPartners(partners, here).forEach {
            // Allows 1% plus 0.1 km. At 0.5 km the two values may differ by 0.105 km, and at 10 km
            // by 0.2 km.
            assertTrue("${it.name}: ${it.distance} km, server ${fromServer[it.name]} km", abs(it.distance - fromServer[it.name]!!) <= 0.01 * it.distance + 0.1)
        }
    }

    @Test
    fun aPartnerWithoutPostcodeShowsNone() {
        val d = AppDriver()
        val row = LayoutInflater.from(d.app).inflate(R.layout.listitem_partners, null)
        // Binds a Partner that has no zipcode, so the postal field must stay empty.
        PartnersRecyclerFragment.PartnersViewHolder(row).bindWithItem(Partner().apply { name = "Cabinet"; locality = "Namur" })
        assertEquals("", row.findViewById<TextView>(R.id.postalTextview)!!.text.toString())
    }

    @Test
    fun aPartnerKeepsItsAddressThroughAParcel() {
        val partner = Partner().apply { id = 6; street = "Rue de Fer"; streetNumber = "40"; zipcode = 5000; name = "Agence de Namur"; lat = 50.4651 }
        // Rewinding to position 0 after writing lets the same parcel be read back, as if it had
        // crossed a process boundary.
        val parcel = Parcel.obtain().apply { writeParcelable(partner, 0); setDataPosition(0) }
        val copy = parcel.readParcelable<Partner>(Partner::class.java.classLoader)!!.also { parcel.recycle() }
        // The checked fields include a string, an int and a double, so each one's write and read
        // order must match.
        assertEquals(listOf<Any?>("40", 5000, "Agence de Namur", 50.4651), listOf(copy.streetNumber, copy.zipcode, copy.name, copy.lat))
    }

    // endregion
}
