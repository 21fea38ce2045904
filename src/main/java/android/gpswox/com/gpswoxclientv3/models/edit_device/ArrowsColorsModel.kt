package android.gpswox.com.gpswoxclientv3.models.edit_device

/** Arrow icon colour per device state (green, yellow, red, blue, orange, black…). */
data class ArrowsColorsModel(
    var moving: String = "green",
    var stopped: String = "yellow",
    var offline: String = "red",
    var engine: String = "yellow"
)
