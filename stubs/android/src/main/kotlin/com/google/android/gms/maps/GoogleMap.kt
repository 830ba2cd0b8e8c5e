// Stands in for the Google Maps SDK's map (com.google.android.gms:play-services-maps), a renderer these
// machines lack: keeps markers and camera; lists the markers as rows whose tap opens the info window.
package com.google.android.gms.maps

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context): Int = 0
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

class CameraUpdate internal constructor(internal val applyTo: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {
    private const val MAX_ZOOM = 21f

    /** Mercator y of a latitude, as a share of the world's height. */
    private fun mercatorY(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val view = map.view
        val density = view?.resources?.displayMetrics?.density ?: 1f
        val width = ((view?.width ?: 0) - 2 * padding) / density
        val height = ((view?.height ?: 0) - 2 * padding) / density
        check(width > 0 && height > 0) { "The map has no size yet: it must be laid out first" }
        // The world is 256 dp wide at zoom 0 and doubles with each zoom level.
        val lngSpan = bounds.northeast.longitude - bounds.southwest.longitude
        val ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)
        val zoomX = if (lngSpan > 0) log2(width * 360 / (256 * lngSpan)) else MAX_ZOOM.toDouble()
        val zoomY = if (ySpan > 0) log2(height / (256 * ySpan)) else MAX_ZOOM.toDouble()
        CameraPosition(bounds.center, min(min(zoomX, zoomY).toFloat(), MAX_ZOOM))
    }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { map -> map.cameraPosition.copy(target = latLng) }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { map -> map.cameraPosition.copy(zoom = zoom) }
}

class GoogleMap internal constructor() {

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    internal var view: View? = null
    private var rows: LinearLayout? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null
    private val markerList = mutableListOf<Marker>()

    /**
     * The real GoogleMap exposes no list of its markers; this list is kept only in the stub.
     */
    val markers: List<Marker>
        get() = markerList

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    /**
     * Only a flag in this stub, with no location layer drawn, while the real map shows the user's
     * location and throws SecurityException when location permission is missing.
     */
    var isMyLocationEnabled = false

    val uiSettings = UiSettings()

    internal fun createView(context: Context): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        rows = list
        markerList.forEach { addRow(it) }
        return ScrollView(context).apply { addView(list) }.also { view = it }
    }

    private fun addRow(marker: Marker) {
        val list = rows ?: return
        list.addView(TextView(list.context).apply {
            text = listOfNotNull(marker.title, marker.snippet).joinToString("\n")
            setPadding(32, 24, 32, 24)
            setOnClickListener { performInfoWindowClick(marker) }
        })
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker(options)
        markerList.add(marker)
        addRow(marker)
        return marker
    }

    fun clear() {
        markerList.clear()
        rows?.removeAllViews()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(this)
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }

    /** What a tap on the marker's info window does. */
    fun performInfoWindowClick(marker: Marker) {
        onInfoWindowClickListener?.onInfoWindowClick(marker)
    }
}
