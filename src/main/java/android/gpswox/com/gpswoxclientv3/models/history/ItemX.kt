package android.gpswox.com.gpswoxclientv3.models.history

import com.google.android.gms.maps.model.LatLng

/** One position; time "dd-MM-yyyy HH:mm:ss", rawTime "yyyy-MM-dd HH:mm:ss", speed in km/h. */
data class ItemX(
    val lat: Double? = null,
    val lng: Double? = null,
    val time: String? = null,
    val rawTime: String? = null,
    val speed: Int = 0,
    var status: Int = 0,
    var location: String? = null
) {
    val position: LatLng?
        get() = if (lat != null && lng != null) LatLng(lat, lng) else null
}
