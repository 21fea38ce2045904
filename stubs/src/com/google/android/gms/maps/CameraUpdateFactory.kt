// Stand-in for the Google Maps SDK's CameraUpdate(Factory): camera moves worked out on a Web Mercator map
// of 256 dp tiles, the way the real map frames them.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.projection.Point
import com.google.maps.android.projection.SphericalMercatorProjection
import kotlin.math.log2

class CameraUpdate internal constructor(private val move: (CameraPosition, Int, Int, Float) -> CameraPosition) {
    /** The camera after this update, on a map of [width] x [height] px. */
    fun newPosition(current: CameraPosition, width: Int, height: Int, density: Float) =
        move(current, width, height, density).let { CameraPosition(it.target, it.zoom.coerceIn(2f, 21f), it.tilt, it.bearing) }
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _, _ -> position }

    @JvmStatic
    fun newLatLng(target: LatLng) = CameraUpdate { c, _, _, _ -> CameraPosition(target, c.zoom, c.tilt, c.bearing) }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { c, _, _, _ -> CameraPosition(target, zoom, c.tilt, c.bearing) }

    @JvmStatic
    fun zoomOut() = CameraUpdate { c, _, _, _ -> CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing) }

    /** Centres [bounds] at the highest zoom that shows them whole inside [padding] px of each edge. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { _, width, height, density ->
        val unit = SphericalMercatorProjection(1.0)
        val sw = unit.toPoint(bounds.southwest)
        val ne = unit.toPoint(bounds.northeast)
        val tile = 256 * density
        val zoom = log2(minOf(maxOf(width - 2 * padding, 1) / (tile * (ne.x - sw.x)), maxOf(height - 2 * padding, 1) / (tile * (sw.y - ne.y))))
        CameraPosition(unit.toLatLng(Point((sw.x + ne.x) / 2, (sw.y + ne.y) / 2)), zoom.toFloat(), 0f, 0f)
    }
}
