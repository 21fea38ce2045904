/*
 * Option lists for the device form, as returned by getDevicesEditInfo. Each FormOption pairs the
 * id that is sent back with the title that is shown.
 */
package android.gpswox.com.gpswoxclientv3.models.edit_device

/** The choices of the device form. */
data class EditDeviceResponse(
    val device_groups: List<FormOption> = emptyList(),
    val timezones: List<FormOption> = emptyList(),
    val fuel_measurements: List<FormOption> = emptyList(),
    val device_icons: List<android.gpswox.com.gpswoxclientv3.models.devices.DeviceIcon> = emptyList()
)

data class FormOption(val id: Int = 0, val title: String = "")
