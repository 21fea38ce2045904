package android.gpswox.com.gpswoxclientv3.models.poi.userPois

data class UserPoisResponse(val items: UserPoisItems = UserPoisItems())

data class UserPoisItems(val mapIcons: List<MapIcon> = emptyList())

/** icon: image path on the server, relative to its root. */
data class MapIcon(
    val id: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val icon: String? = null
)
