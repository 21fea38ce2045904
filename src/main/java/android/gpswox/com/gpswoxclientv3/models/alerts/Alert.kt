/*
 * A server alert with the ids of the devices it covers.
 */
package android.gpswox.com.gpswoxclientv3.models.alerts

data class Alert(val id: Int = 0, val name: String? = null, val type: String? = null, val devices: List<Int> = emptyList())
