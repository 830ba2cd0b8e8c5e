/*
 * Shows the near-me partners screen as a two-page pager, with a map on page 0 and a list on page
 * 1, plus a toolbar whose menu follows the page, a postcode search field and a category filter
 * strip. The view is inflated once and cached, so later view creations reuse it along with its
 * adapter and listeners. Location permission results go through onRequestPermissionsResult to
 * EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied. A grant asks for one
 * location fix and loads the nearest partners. Otherwise fetchPartners falls back to a stored
 * location, the user's postcode or an unfiltered load, all held in NearMeViewModel.
 */
package be.cyvarix.ucm.features.near_me

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import be.cyvarix.ucm.R
import be.cyvarix.ucm.UCM
import be.cyvarix.ucm.base.BaseFragment
import be.cyvarix.ucm.extensions.hideKeyboard
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.extensions.inflate
import be.cyvarix.ucm.extensions.isNetworkAvailable
import be.cyvarix.ucm.extensions.onPageChanged
import be.cyvarix.ucm.extensions.show
import be.cyvarix.ucm.extensions.showKeyBoard
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.helpers.logScreen
import be.cyvarix.ucm.models.PartnerCategory
import be.cyvarix.ucm.models.User
import be.cyvarix.ucm.utils.AppUtils
import be.cyvarix.ucm.views.PartnerCategoriesLayout
import be.cyvarix.ucm.views.PostCodeLayout
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.MapsInitializer
import kotlinx.android.synthetic.main.fragment_near_me_viewpager.*
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

class NearMeViewPagerFragment : BaseFragment(),
    PartnerCategoriesLayout.PartnerCategoriesLayoutListener,
    EasyPermissions.PermissionCallbacks {

    /**
     * Set on the first onViewCreated. Once it is non-null, onCreateView returns it instead of
     * inflating, and onViewCreated skips the adapter and listener setup.
     */
    private var mCachedView: View? = null
    /**
     * Scoped to this fragment, so partner and category data outlive the cached view being detached
     * and reattached.
     */
    val mViewModel: NearMeViewModel by viewModels()

    /**
     * A null emission is ignored, so the categories already shown stay in place.
     */
    private val mPartnerCategoriesObserver = Observer<List<PartnerCategory>> {
        if (it != null) {
            partnerCategoryLayout.setpartnerCategories(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = false
        // Observed with the fragment as owner, as the view is cached and comes back after the view
        // lifecycle it was first observed with has ended.
        mViewModel.partnerCategoriesData.observe(this, mPartnerCategoriesObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On the first call the location permissions are requested without checking and a new view
        // is inflated through the container, so a null container yields no view. On later calls
        // permissions are requested again only if coarse or fine location is missing.
        return if (mCachedView == null) {
            requestPermissions(PartnersMapFragment.LOCATION_PERMISSIONS, PartnersMapFragment.REQUEST_CODE_LOCATION_PERMISSIONS)
            container?.inflate(R.layout.fragment_near_me_viewpager)
        } else {
            if (!EasyPermissions.hasPermissions(
                    inflater.context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                requestPermissions(
                    PartnersMapFragment.LOCATION_PERMISSIONS,
                    PartnersMapFragment.REQUEST_CODE_LOCATION_PERMISSIONS
                )
            }
            mCachedView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prepares the Maps SDK so the map page can use its classes.
        MapsInitializer.initialize(requireContext())

        logScreen("Partenaires")

        //to have a good display in the edittext whe the showPostCode button is clicked
        val paddingLeftOld = this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext).paddingLeft
        val paddingTopOld = this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext).paddingTop
        val paddingRightOld = this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext).paddingRight
        val paddingBottomOld = this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext).paddingBottom

        this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext)
            .setBackgroundResource(R.drawable.background_edittext_white)
        this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext).setPadding(
            paddingLeftOld,
            paddingTopOld,
            paddingRightOld,
            paddingBottomOld
        )

        // Set on every pass, outside the first-pass block, so category taps and the page toggle
        // reach this fragment instance.
        this.partnerCategoryLayout.listener = this

        // Setup happens only on the first pass. When the cached view comes back, its adapter and
        // listeners are already attached.
        if (mCachedView == null) {
            mCachedView = view

            // Uses the child fragment manager, so the map and list pages are nested in this
            // fragment and saved and restored with it.
            this.viewPager.adapter = PartnersPagerAdapter(childFragmentManager)
            this.appbarToolbar.title = getString(R.string.main_tab_near_me)
            // Page 0 is shown first, so the map menu is set here. The page listener keeps the
            // toolbar in step after that.
            this.setMapMenu()
            this.appbarToolbar.setOnMenuItemClickListener { item -> onOptionsItemSelected(item) }

            // The toggle image shows the page a tap would switch to: the list icon while on the
            // map, the map icon while on the list.
            this.viewPager.onPageChanged { index ->
                when (index) {
                    0 -> {
                        this.setMapMenu()
                        this.partnerCategoryLayout.setViewPagerImageRessource(R.drawable.ic_partner_list)
                    }
                    1 -> {
                        this.setListMenu()
                        this.partnerCategoryLayout.setViewPagerImageRessource(R.drawable.ic_partner_map)
                    }
                }
            }

            val countryFlagSpinner =
                this.postCodeLayout.findViewById<Spinner>(R.id.countryCodeSpinner)
            // Only a postcode is typed here, so the country picker is hidden.
            countryFlagSpinner.hide()
            val postCodeEditText =
                this.postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext)
            postCodeEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Only the search action is consumed (returns true) and triggers a load with the raw
            // text. Any other action returns false and is left to the system.
            postCodeEditText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mViewModel.loadNearestPartnersFromPostcode(requireContext(), postCodeEditText.text.toString())
                    activity?.hideKeyboard()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Reached through the toolbar's menu click listener and toggles the postcode panel's
     * visibility. It returns false in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_postcode_search) {
            if (this.postCodeLayout.isShown) {
                activity?.hideKeyboard()
                this.postCodeLayout.hide()
            } else {
                activity?.showKeyBoard(postCodeLayout.findViewById<EditText>(R.id.postCodeEdittext))
                this.postCodeLayout.show()
            }
        }
        return false
    }

    /**
     * The source is picked in priority order: a known location in DataManager, then the current
     * user's non-empty postcode, then an unfiltered load. The network check runs after the load
     * starts. When offline, a dialog is shown whose action calls fetchPartners again, which
     * repeats the whole choice.
     */
    private fun fetchPartners() {
        if (DataManager.userLocation.value != null) {
            Timber.d("Load Partners from location")
            DataManager.userLocation.value?.let {
                mViewModel.loadNearestPartnersFromMe(it.latitude, it.longitude)
            }
        } else if (!User.currentUser()?.postCode.isNullOrEmpty()) {
            Timber.d("Load Partners from postCode")
            mViewModel.loadNearestPartnersFromPostcode(
                requireContext(),
                User.currentUser()?.postCode!!
            )
        } else {
            Timber.d("Load Partners simple")
            mViewModel.loadPartners()
        }
        if (!requireContext().isNetworkAvailable()) {
            AppUtils.showNoInternetDialog(requireContext())
            { fetchPartners() }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Even with the permission granted, if device location services are off it falls back to
        // fetchPartners instead of asking for a fix.
        if (AppUtils.isLocationEnabled(requireContext())) {
            mViewModel.setLocationPermissionGranted(true)
            val locationProvider =
                LocationServices.getFusedLocationProviderClient(
                    requireActivity()
                )
            // numUpdates = 1 means the callback fires at most once before updates stop. The 1000
            // ms intervals set how fast that single fix may arrive.
            val locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                fastestInterval = 1000
                interval = 1000
                numUpdates = 1
            }
            locationProvider
                .requestLocationUpdates(locationRequest, object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // A result without a last location is skipped, and nothing is loaded.
                        val location = result.lastLocation ?: return
                        // Storing the fix lets later fetchPartners calls, such as the offline
                        // retry, take the location branch.
                        DataManager.userLocation.postValue(location)
                        mViewModel.loadNearestPartnersFromMe(
                            location.latitude,
                            location.longitude
                        )
                    }
                }, Looper.getMainLooper())
        } else {
            fetchPartners()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when {
            // Loads only when the view model holds no partners yet, so a denial after an earlier
            // load keeps the current results.
            mViewModel.partners.size == 0 -> {
                fetchPartners()

            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // This must match the request code used in onCreateView. Any other code goes to the default
        // handling.
        if (requestCode == PartnersMapFragment.REQUEST_CODE_LOCATION_PERMISSIONS) {
            EasyPermissions.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
                this
            )
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onImageViewPagerClicked() {
        // Hides the keyboard because the postcode field may have focus when switching pages.
        activity?.hideKeyboard()
        if (this.viewPager.currentItem == 0) {
            this.viewPager.currentItem = 1
        } else {
            this.viewPager.currentItem = 0
        }
    }

    override fun onCategoryLayoutClicked(category: PartnerCategory, isShown: Boolean) {
        // isShown true adds that category's partners and false removes them, so the view model
        // tracks the active category set.
        if (isShown) {
            mViewModel.addPartnersByCategory(category.id)
        } else {
            mViewModel.removePartnersByCategory(category.id)
        }
    }

    fun setMapMenu() {
        this.appbarToolbar.title = getString(R.string.main_tab_near_me)
        // Clearing before inflating keeps repeated page switches from stacking duplicate menu
        // items. The back arrow set by setListMenu is removed.
        this.appbarToolbar.menu.clear()
        this.appbarToolbar.inflateMenu(R.menu.menu_appbar_partners)
        this.appbarToolbar.navigationIcon = null
    }

    /**
     * The list page has no menu items. The postcode panel is hidden because its toggle exists only
     * in the map menu, and the back arrow returns to page 0.
     */
    fun setListMenu() {
        this.appbarToolbar.title = getString(R.string.app_map)
        this.appbarToolbar.menu.clear()
        this.postCodeLayout.hide()
        this.appbarToolbar.navigationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        this.appbarToolbar.setNavigationOnClickListener {
            this.viewPager.currentItem = 0
        }
    }

    /**
     * Returns true when it moved from the list back to the map, so the caller can treat the back
     * press as handled. It returns false when already on page 0.
     */
    fun onBackPressed(): Boolean {
        var movedToFirstPage = false
        if (this.viewPager.currentItem > 0) {
            this.viewPager.currentItem = 0
            movedToFirstPage = true
        }
        return movedToFirstPage
    }

    /**
     * Builds pages on demand from their position. getCount fixes the count at 2, so positions 0
     * and 1 are the ones served. Other positions get an empty Fragment and a placeholder title.
     */
    private class PartnersPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> PartnersMapFragment()
                1 -> PartnersRecyclerFragment()
                else -> Fragment()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                // Both pages get the same title string.
                0 -> UCM.context().getString(R.string.main_tab_near_me)
                1 -> UCM.context().getString(R.string.main_tab_near_me)
                else -> "--NO TITLE--"
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
