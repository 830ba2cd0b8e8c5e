package be.cyvarix.ucm.features.near_me

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import be.cyvarix.ucm.AppConstants
import be.cyvarix.ucm.R
import be.cyvarix.ucm.extensions.colorById
import be.cyvarix.ucm.extensions.dp
import be.cyvarix.ucm.extensions.hide
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.DataManager
import be.cyvarix.ucm.models.Partner
import be.cyvarix.ucm.views.LoadingLayout

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

@SuppressLint("MissingPermission")
class PartnersMapFragment : SupportMapFragment(), OnMapReadyCallback {

    companion object {
        val TAG = "PartnersMapFragment"

        private const val LATLNG_BUILDER_LENGTH = 10

        fun newInstance() = PartnersMapFragment().apply { }
        val LOCATION_PERMISSIONS = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)

        const val REQUEST_CODE_LOCATION_PERMISSIONS = 14
    }

    private var mMap: GoogleMap? = null

    private var mView: View? = null

    /**
     * The view model is scoped to the parent fragment, so it is shared with it.
     */
    val mViewModel by viewModels<NearMeViewModel>(ownerProducer = { requireParentFragment() })

    private var mMarkers = ArrayList<Marker>()

    private val bitmapsDescriptorsMap = HashMap<String, BitmapDescriptor>()

    private val mLoadingParent: FrameLayout by lazy {
        FrameLayout(requireActivity())
    }

    private val mLoadingLayout: LoadingLayout by lazy {
        LoadingLayout(requireActivity())
    }

    /**
     * The tag holds a Partner only for markers added in drawMarkers.
     */
    private val onInfoWindowClickListener = GoogleMap.OnInfoWindowClickListener { marker ->
        val data = marker.tag
        if (data is Partner) {
            (activity as MainActivity).showFragment(PartnerDetailsFragment.newInstance(data))
        }
    }

    /**
     * firstLoad is true only while mMarkers is empty, so the camera moves on the first drawing and
     * not after later updates.
     */
    private val partnersObserver = Observer<List<Partner>> { response ->
        response?.also { partners ->
            val firstLoad = mMarkers.size == 0
            drawMarkers(partners)
            if (firstLoad)
                zoomToPartners(partners, true)
        }
    }

    private val mapPartnersObserver = Observer<List<Partner>> { response ->
        response?.also { partners ->
            drawMarkers(partners)
            // All partners are framed only when there is neither a user location nor a postcode
            // search; otherwise only the first LATLNG_BUILDER_LENGTH partners are framed.
            zoomToPartners(partners, DataManager.userLocation.value == null && mViewModel.mPostCodeSearch == null)

            // The loading overlay stays up until the first partner list arrives.
            mLoadingParent.hide()
            mLoadingLayout.hide()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapsInitializer.initialize(FacebookSdk.getApplicationContext())
        getMapAsync(this)

        // mMap is still null until onMapReady, which then checks the permissions itself.
        mViewModel.isLocationPermissionGranted.observe(this) {
            it?.let {
                allowMyLocationOnMap(it)
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mView == null) {
            val mapParent = FrameLayout(requireActivity())

            mapParent.addView(super.onCreateView(inflater, container, savedInstanceState), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            mLoadingParent.addView(mLoadingLayout,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER
                    })
            // An alpha of 220 out of 255 leaves the map faintly visible behind the loading
            // message.
            mLoadingParent.setBackgroundColor(ColorUtils.setAlphaComponent(Color.WHITE, 220))

            mLoadingLayout.findViewById<TextView>(R.id.loadingTextview).apply {
                TextViewCompat.setTextAppearance(this, R.style.TextAppearance_AppCompat_Title)
                setTextColor(requireContext().colorById(R.color.colorPrimary))
            }

            mapParent.addView(mLoadingParent)
            mLoadingLayout.showLoading(R.string.app_loading)

            return mapParent
        }

        // The view built on the first call is kept in mView and handed back on every later call,
        // so the map and the overlay are only ever set up once.
        return mView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mView == null) {
            mView = view
        }


    }

    /**
     * Draw partners marker on map
     */
    fun drawMarkers(partners: List<Partner>) {
        // Clear
        mMap?.clear()

        // Draw partners
        lifecycleScope.launch {
            for (partner in partners) {
                // Partners without coordinates are skipped, and so are partners without a category
                // image, since fetchIcon needs the image url as its cache key.
                if (partner.lat == null || partner.lon == null || partner.category?.imageUrl == null)
                    continue

                // A null icon means the pin drawable could not be found, and that partner gets no
                // marker.
                val icon = withContext(Dispatchers.IO) { fetchIcon(partner) } ?: continue

                // addMarker must run on the main thread, and mMap!! requires onMapReady to have
                // run first, which is when the partners start being observed.
                launch (Dispatchers.Main) {
                    val m = mMap!!.addMarker(MarkerOptions()
                            .position(LatLng(partner.lat!!, partner.lon!!))
                            .title(partner.name)
                            .snippet("${partner.street} ${partner.streetNumber}, ${partner.locality}")
                            .icon(icon))
                    m?.apply {
                        tag = partner
                        mMarkers.add(this)
                    }
                }
            }
        }
    }

    /**
     * Zoom to partners
     */
    fun zoomToPartners(partners: List<Partner>, zoomToAllPartners: Boolean = false) {
        val b = LatLngBounds.builder()
        var i = 0
        for (partner in partners) {
            if (!(partner.lat == null || partner.lon == null)) {
                // With 25 located partners and zoomToAllPartners false, the bounds cover only the
                // first 10 of them.
                if (zoomToAllPartners || i < LATLNG_BUILDER_LENGTH) {
                    b.include(LatLng(partner.lat!!, partner.lon!!))
                    i++
                }
            }
        }

        val padding = 30.dp

        // build() throws IllegalStateException when no point was included, and newLatLngBounds
        // throws it when the map has not been laid out yet.
        try {
            mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), padding))
        } catch (e: IllegalStateException) {
            // Fall back to the user location, or to Brussels
            if (DataManager.userLocation.value != null) {
                b.include(LatLng(
                        DataManager.userLocation.value!!.latitude,
                        DataManager.userLocation.value!!.longitude));
            } else {
                Timber.e("Could not get location, center map on Bruxelles")
                b.include(LatLng(50.38, 4.40))
            }

            // At least one point is included by now, so build() cannot fail for lack of points.
            // The camera moves to the bounds' centre, which needs no laid-out map, unlike the bounds.
            mMap?.moveCamera(CameraUpdateFactory.newLatLng(b.build().center))
            // The fallback bounds may hold a single point, so a fixed zoom of 10 is used.
            mMap?.moveCamera(CameraUpdateFactory.zoomTo(10.0f))
        }
    }


    //
    // Map callbacks
    //

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.setOnInfoWindowClickListener(onInfoWindowClickListener)
        // Observed once the map exists, as the partners may already be loaded, and with the fragment
        // as owner, as the view is cached and comes back after the view lifecycle it was first made
        // with has ended.
        mViewModel.mPartnersData.observe(this, mapPartnersObserver)

        // My-location is enabled only when both coarse and fine location are granted.
        if (EasyPermissions.hasPermissions(requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            allowMyLocationOnMap(true)
        }
    }


    private fun allowMyLocationOnMap(isEnabled: Boolean){
        mMap?.isMyLocationEnabled = isEnabled
        mMap?.uiSettings?.isMyLocationButtonEnabled = isEnabled
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only this fragment's own request code is passed to EasyPermissions.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS)
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Icons are cached per category image url. The default marker used after a failed image load
     * is returned before caching, so the load is tried again next time.
     */
    suspend fun fetchIcon(partner: Partner): BitmapDescriptor? {
        // Category image url, also used as cache key
        val imageUrl = partner.category?.imageUrl!!
        var icon = bitmapsDescriptorsMap[imageUrl]
        if (icon != null) {
            return icon
        }

        Timber.e("Creating icon ")
        // Draw icon
        val iconResId = if(partner.category?.id == "desktop_camille") R.drawable.ic_empty_marker_blue else R.drawable.ic_empty_marker
        ContextCompat.getDrawable(requireContext(), iconResId)?.let {
            // Create a bitmap of the defined drawable
            var pinBitmap = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight,
                    Bitmap.Config.ARGB_8888)

            // Convert bitmap to canvas
            val canvasPin = Canvas(pinBitmap)
            // Fit the drawable to the pin bitmap (top left - bot right)
            it.setBounds(0, 0, canvasPin.width, canvasPin.height)
            it.draw(canvasPin)


            // Load the category image in background
            val markerBitmap = withContext(Dispatchers.Default) {
                try {
                    // submit().get() blocks until Glide finishes, hence the background dispatcher.
                    // Any failure yields null.
                    Glide.with(requireContext()).asBitmap().load((AppConstants.SERVER_URL + partner.category!!.imageUrl)).submit()
                            .get()
                } catch (ex: Exception) {
                    // Return null if cannot load image
                    null
                }
            }

            // Check if marker bitmap is not null
            if (markerBitmap == null) {
                // Return default marker
                icon = BitmapDescriptorFactory.defaultMarker()
                return icon
            } else {
                // Merge the bitmap pin and logo
                // Create a merged image of the same dimension of the pin
                val bitmap = Bitmap.createBitmap(pinBitmap.width, pinBitmap.height, pinBitmap.config)
                val canvas = Canvas(bitmap)
                // Write the pin bitmap
                canvas.drawBitmap(pinBitmap, Matrix(), null)
                // Write the logo bitmap
                canvas.drawBitmap(Bitmap.createScaledBitmap(markerBitmap, 30.dp, 30.dp, false), 10.dp.toFloat(), 10.dp.toFloat(), null)

                // Return marker bitmap
                icon = BitmapDescriptorFactory.fromBitmap(bitmap)
            }

            // Save the current bitmap marker to cache
            bitmapsDescriptorsMap[imageUrl] = icon!!

            Timber.e("Set icon to cache for url : $imageUrl ")

            return icon
        }

        return null
    }
}
