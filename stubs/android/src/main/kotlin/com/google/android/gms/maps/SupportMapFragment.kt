// Stands in for the Google Maps SDK's SupportMapFragment (com.google.android.gms:play-services-maps),
// a host service these machines lack: shows the stand-in map's view; the map is ready once that view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            map.createView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach { it.onMapReady(map) }
        waiting.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) {
            Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
        } else {
            waiting.add(callback)
        }
    }
}
