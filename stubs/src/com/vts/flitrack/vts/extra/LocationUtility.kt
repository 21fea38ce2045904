// Stand-in for an outside LocationUtility: address <-> coordinates through the device's android.location.Geocoder.
package com.vts.flitrack.vts.extra

import android.content.Context
import android.location.Geocoder
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LocationUtility {

    /** The first match for [address], or LatLng(0.0, 0.0) when there is none. */
    suspend fun getLocationFromGoogleUsingAddress(context: Context, address: String): LatLng = withContext(Dispatchers.IO) {
        try {
            Geocoder(context).getFromLocationName(address, 1)?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        } catch (e: Exception) {
            null
        } ?: LatLng(0.0, 0.0)
    }

    /** The address at the point (blocking), or [default] when there is none. */
    fun getLocationFromGoogleUsingLatLng(context: Context, lat: Double, lng: Double, default: String): String? = try {
        Geocoder(context).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0) ?: default
    } catch (e: Exception) {
        default
    }

    /** Shows [default] in [textView], then the address at the point once it is found. */
    fun setLocationBaseOnLatLng(context: Context, lat: Double, lng: Double, default: String, textView: TextView) {
        textView.text = default
        CoroutineScope(Dispatchers.Main).launch {
            textView.text = withContext(Dispatchers.IO) { getLocationFromGoogleUsingLatLng(context, lat, lng, default) }
        }
    }
}
