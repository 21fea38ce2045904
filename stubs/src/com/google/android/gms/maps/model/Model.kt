// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): they hold the values
// the app gives them; the stand-in map (GoogleMap, MapCanvas) draws from them.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Latitude and longitude are kept exactly as given in this stub, unlike the SDK's LatLng, which
 * clamps latitude to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng) = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            // Longitudes take a plain min and max here, so points on both sides of the 180°
            // meridian give a box spanning nearly the whole globe, unlike the SDK's builder, which
            // grows the bounds the shorter way round.
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
        }

        fun build(): LatLngBounds {
            check(!south.isInfinite()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}

class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** An icon: a bitmap or a drawable resource; null for both is the default pin. */
class BitmapDescriptor internal constructor(private val bitmap: Bitmap?, private val resourceId: Int) {
    internal fun toDrawable(context: Context): Drawable? =
        bitmap?.let { BitmapDrawable(context.resources, it) } ?: ContextCompat.getDrawable(context, resourceId)
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(null, resourceId)
}

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var rotation = 0f; private set
    var isFlat = false; private set
    var zIndex = 0f; private set
    var isDraggable = false; private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun rotation(rotation: Float) = apply { this.rotation = rotation }
    fun flat(flat: Boolean) = apply { isFlat = flat }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}

open class PatternItem internal constructor(val length: Float)
class Dash(length: Float) : PatternItem(length)
class Gap(length: Float) : PatternItem(length)

class CircleOptions {
    var center: LatLng? = null; private set
    var radius = 0.0; private set
    var strokeWidth = 10f; private set
    var strokeColor = 0xff000000.toInt(); private set
    var fillColor = 0; private set
    var strokePattern: List<PatternItem>? = null; private set

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokePattern(pattern: List<PatternItem>?) = apply { strokePattern = pattern }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color = 0xff000000.toInt(); private set
    /**
     * Width stays at 10 in this stub, which has no width setter, unlike the SDK's
     * PolylineOptions.width.
     */
    var width = 10f; private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
}

/** A line on the map. */
class Polyline(options: PolylineOptions) {
    /**
     * Points, colour and width are fixed once built here, unlike the SDK's Polyline, whose
     * setPoints, setColor and setWidth change it on the map.
     */
    val points: List<LatLng> = ArrayList(options.points)
    val color = options.color
    val width = options.width
}
