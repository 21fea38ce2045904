package android.gpswox.com.gpswoxclientv3.models.history

/** Durations, distance, speed and fuel as display text, e.g. "12.5 km", "80 km/h", "3.1 l". */
data class HistoryResponse(
    val device: HistoryDevice = HistoryDevice(),
    val items: List<Item> = emptyList(),
    val moveDuration: String? = null,
    val stopDuration: String? = null,
    val distanceSum: String? = null,
    val topSpeed: String = "0 km/h",
    val fuelConsumption: String? = null,
    val images: List<HistoryImage> = emptyList()
)

data class HistoryDevice(val name: String? = null, val fuelPrice: String = "")

/** Marker image url (value) per route status (id). */
data class HistoryImage(val id: Int = 0, val value: String = "")

/** One route part: status 1 drive, 2 stop, 3 start, 4 end, 5 event. */
data class Item(
    val status: Int = 0,
    val time: String? = null,
    val distance: Double = 0.0,
    val topSpeed: Int = 0,
    val averageSpeed: Int = 0,
    val items: List<ItemX> = emptyList()
)
