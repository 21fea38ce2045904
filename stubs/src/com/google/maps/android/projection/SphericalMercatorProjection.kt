// Stand-in for maps-utils' SphericalMercatorProjection: LatLng <-> x/y on a Web Mercator world of the given width.
package com.google.maps.android.projection

import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

data class Point(@JvmField val x: Double, @JvmField val y: Double)

class SphericalMercatorProjection(private val worldWidth: Double) {

    fun toPoint(latLng: LatLng): Point {
        val siny = sin(Math.toRadians(latLng.latitude))
        return Point((latLng.longitude / 360 + 0.5) * worldWidth, (0.5 * ln((1 + siny) / (1 - siny)) / -(2 * PI) + 0.5) * worldWidth)
    }

    fun toLatLng(point: Point): LatLng {
        val lat = 90 - Math.toDegrees(atan(exp((point.y / worldWidth - 0.5) * 2 * PI)) * 2)
        return LatLng(lat, (point.x / worldWidth - 0.5) * 360)
    }
}
