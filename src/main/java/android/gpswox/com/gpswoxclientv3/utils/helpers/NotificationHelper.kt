/*
 * Turns a server Event into notification text and an icon. Both methods switch on the event type
 * string, and unknown types get generic handling.
 */
package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import com.dalpcorp.ubicar.wox1.R

object NotificationHelper {

    /** "Device: alert text", the alert's own text or, without one, a label for its type. */
    fun getNotificationDescription(context: Context, event: Event): String {
        // A non-blank message wins. Otherwise known types map to labels, with overspeed formatting
        // the speed, and unknown types show the raw type, or "" when it is null.
        val text = event.message?.takeIf { it.isNotBlank() } ?: when (event.type) {
            "overspeed" -> context.getString(R.string.event_overspeed, event.speed)
            "geofence_in" -> context.getString(R.string.geofence_in)
            "geofence_out" -> context.getString(R.string.geofence_out)
            "offline_duration" -> context.getString(R.string.offline_duration)
            else -> event.type.orEmpty()
        }
        // For example, device "Van 3" with message "Door open" gives "Van 3: Door open".
        return if (event.device_name.isNullOrEmpty()) text else "${event.device_name}: $text"
    }

    /**
     * Any type not listed, including null, gets the alert icon.
     */
    fun getRightDrawable(event: Event): Int = when (event.type) {
        "overspeed" -> R.drawable.ic_dashboard
        "geofence_in", "geofence_out", "geofence_inout" -> R.drawable.ic_location_pin
        "offline_duration" -> R.drawable.ic_baseline_power_settings_new_24
        "distance" -> R.drawable.ic_history
        else -> R.drawable.ic_add_alert
    }
}
