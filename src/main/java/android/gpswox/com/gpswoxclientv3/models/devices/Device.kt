package android.gpswox.com.gpswoxclientv3.models.devices

import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * A tracked object with its last position. online: "online", "ack" (parked, engine off) or
 * "offline"; time "dd-MM-yyyy HH:mm:ss"; speed in km/h; course in degrees.
 */
data class Device(
    val id: Int = 0,
    val name: String? = null,
    val online: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val course: String? = null,
    val speed: Int = 0,
    val altitude: Int = 0,
    val time: String? = null,
    val address: String? = null,
    val stop_duration: String? = null,
    val total_distance: Double = 0.0,
    val sensors: List<Sensor> = emptyList(),
    val device_data: DeviceData? = null
) : ClusterItem {
    var imageURL: String? = null

    @Transient
    var iconBitmapDescriptor: BitmapDescriptor? = null

    override fun getPosition(): LatLng = LatLng(lat, lng)

    override fun getTitle(): String? = name

    override fun getSnippet(): String? = address
}

data class Sensor(val name: String? = null, val value: String? = null)

/** The device's settings as stored on the server (the fields of DeviceCreationModel) and its protocol. */
data class DeviceData(
    val imei: String? = null,
    val icon_id: Int? = null,
    val icon_type: String? = null,
    val icon: DeviceIcon? = null,
    val icon_colors: ArrowsColorsModel? = null,
    val group_id: Int? = null,
    val sim_number: String? = null,
    val device_model: String? = null,
    val plate_number: String? = null,
    val vin: String? = null,
    val registration_number: String? = null,
    val object_owner: String? = null,
    val additional_notes: String? = null,
    val expiration_date: String? = null,
    val fuel_measurement_id: Int? = null,
    val fuel_quantity: String? = null,
    val fuel_price: String? = null,
    val min_moving_speed: Int? = null,
    val min_fuel_fillings: Int? = null,
    val min_fuel_thefts: Int? = null,
    val tail_color: String? = null,
    val tail_length: Int? = null,
    val timezone_id: Int? = null,
    val traccar: Traccar? = null
)

/** path: image path on the server, relative to its root; type: "icon", "rotating" or "arrow". */
data class DeviceIcon(val id: Int = 0, val path: String? = null, val type: String? = null)

/** The tracker's communication protocol. */
data class Traccar(val protocol: String? = null)

/** A device group with its devices. */
data class DevicesCallResult(val id: Int = 0, val title: String? = null, val items: List<Device> = emptyList())
