package android.gpswox.com.gpswoxclientv3.models.notifications

/** type: overspeed, geofence_in, geofence_out, offline_duration, distance, custom…; message: the alert's text. */
data class Event(
    val id: Int = 0,
    val device_id: Int = 0,
    val device_name: String? = null,
    val type: String? = null,
    val message: String? = null,
    val speed: Int = 0,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val time: String? = null
)
