package android.gpswox.com.gpswoxclientv3.utils.map

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

object MarkerAnimator {
    /**
     * Moves the marker to finalPosition along a straight line in duration ms, the short way across
     * the 180° meridian. Rotation is left to the caller (isRotating markers are turned in step by it).
     */
    fun animateMarkerTo(marker: Marker, finalPosition: LatLng, duration: Int, @Suppress("UNUSED_PARAMETER") isRotating: Boolean) {
        val from = marker.position
        var lngDelta = finalPosition.longitude - from.longitude
        if (Math.abs(lngDelta) > 180) lngDelta -= Math.signum(lngDelta) * 360
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration.toLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                val f = it.animatedFraction.toDouble()
                var lng = from.longitude + lngDelta * f
                if (lng > 180) lng -= 360 else if (lng < -180) lng += 360
                marker.position = LatLng(from.latitude + (finalPosition.latitude - from.latitude) * f, lng)
            }
            start()
        }
    }
}
