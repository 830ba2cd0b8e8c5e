// Stands in for fused location (com.google.android.gms:play-services-location), a host service these
// machines lack: answers from Android's LocationManager, its last known location and then its updates.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity.applicationContext)
}

class LocationRequest private constructor() {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 3_600_000L
    var fastestInterval = 600_000L
    var numUpdates = Int.MAX_VALUE

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

open class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true)
        // A null looper gives callbacks on the main looper in this stub, while the fused provider
        // calls back on the calling thread's looper.
        val handler = Handler(looper ?: Looper.getMainLooper())
        var remaining = request.numUpdates
        removeLocationUpdates(callback)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (remaining <= 0) return
                remaining--
                if (remaining == 0) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult(listOf(location)))
            }
        }
        listeners[callback] = listener
        // The newest last known fix answers first, as the fused provider does.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { last ->
            handler.post { listener.onLocationChanged(last) }
        }
        // Priority and fastestInterval are ignored here and every enabled provider reports, unlike
        // the fused provider, which honours both and merges its sources into one stream.
        providers.forEach { manager.requestLocationUpdates(it, request.interval, 0f, listener, handler.looper) }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        val listener = listeners.remove(callback) ?: return
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    }
}
