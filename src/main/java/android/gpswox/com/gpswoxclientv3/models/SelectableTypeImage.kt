package android.gpswox.com.gpswoxclientv3.models

/** type: the map type or map utility this image selects. */
data class SelectableTypeImage(val imageId: Int, val name: String, val type: Int, var isSelected: Boolean = false)
