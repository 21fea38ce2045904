package android.gpswox.com.gpswoxclientv3.models.devices

import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel

/** The device form sent to add or edit a device; fuel_quantity is km per litre. */
data class DeviceCreationModel(
    var name: String = "",
    var imei: String = "",
    var icon_id: Int = 0,
    var icon_type: String = "icon",
    var icon_colors: ArrowsColorsModel = ArrowsColorsModel(),
    var group_id: Int = 0,
    var sim_number: String = "",
    var device_model: String = "",
    var plate_number: String = "",
    var vin: String = "",
    var registration_number: String = "",
    var object_owner: String = "",
    var additional_notes: String = "",
    var expiration_date: String = "",
    var fuel_measurement_id: Int = 1,
    var fuel_quantity: String = "",
    var fuel_price: String = "",
    var min_moving_speed: Int = 6,
    var min_fuel_fillings: Int = 10,
    var min_fuel_thefts: Int = 10,
    var tail_color: String = "#33cc33",
    var tail_length: Int = 5,
    var timezone_id: Int = 0
)
