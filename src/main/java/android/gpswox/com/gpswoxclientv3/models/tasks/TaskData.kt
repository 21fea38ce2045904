package android.gpswox.com.gpswoxclientv3.models.tasks

/** Times as "yyyy-MM-dd HH:mm"; status and priority are TaskOption ids. */
data class TaskData(
    var id: Int = 0,
    var device_id: Int = 0,
    var title: String = "",
    var comment: String = "",
    var status: Int = 0,
    var priority: Int = 0,
    var pickup_address: String = "",
    var pickup_address_lat: Double = 0.0,
    var pickup_address_lng: Double = 0.0,
    var pickup_time_from: String = "",
    var pickup_time_to: String = "",
    var delivery_address: String = "",
    var delivery_address_lat: Double = 0.0,
    var delivery_address_lng: Double = 0.0,
    var delivery_time_from: String = "",
    var delivery_time_to: String = ""
)
