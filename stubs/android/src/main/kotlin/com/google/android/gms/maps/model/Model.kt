// Stands in for the Google Maps SDK's model classes (com.google.android.gms:play-services-maps), a
// host service these machines lack: positions, bounds, markers and their icons, kept as plain values.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Values are kept as given here, while the SDK's LatLng clamps latitude to [-90, 90] and wraps
 * longitude into [-180, 180).
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

/**
 * Neither the corners nor the center handle the 180th meridian here, and the SDK's check that the
 * northeast latitude is not below the southwest one is not made.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                    LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** A marker's icon: its bitmap, or null for the default pin. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic
    fun defaultMarker() = BitmapDescriptor(null)

    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class Marker(options: MarkerOptions) {
    val position: LatLng = options.position ?: throw IllegalArgumentException("a marker needs a position")
    val title = options.title
    val snippet = options.snippet
    val icon = options.icon
    var tag: Any? = null
}
