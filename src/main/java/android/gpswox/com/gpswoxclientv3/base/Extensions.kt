package android.gpswox.com.gpswoxclientv3.base

import android.view.View
import android.widget.CompoundButton
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Sets the checked state without firing the listener, then (re)attaches it. */
fun checkChangeWithNoEvent(button: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) {
    button.setOnCheckedChangeListener(null)
    button.isChecked = checked
    button.setOnCheckedChangeListener(listener)
}

/** {"lat":..,"lng":..} as the server takes a point. */
fun LatLng.toJSON(): String = "{\"lat\":$latitude,\"lng\":$longitude}"

/** The north, east, south and west points of the circle of radius metres around center. */
fun getAllPoints(center: LatLng, radius: Int): List<LatLng> {
    val dLat = Math.toDegrees(radius / 6371000.0)
    val dLng = dLat / Math.cos(Math.toRadians(center.latitude))
    return listOf(
        LatLng(center.latitude + dLat, center.longitude), LatLng(center.latitude, center.longitude + dLng),
        LatLng(center.latitude - dLat, center.longitude), LatLng(center.latitude, center.longitude - dLng)
    )
}

fun Calendar.startOfDayMillis(): Long = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

fun Calendar.endOfDayMillis(): Long = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
}.timeInMillis

fun getTimeFromMillis(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)

fun View.setVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
