// Stand-in for the Google Maps SDK's SupportMapFragment: its view is a plain MapCanvas (no tiles: Google Play
// services are out of reach) and getMapAsync hands out its GoogleMap once the view exists.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.projection.Point
import com.google.maps.android.projection.SphericalMercatorProjection
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapCanvas(inflater.context).also { map = GoogleMap(it).apply { it.map = this } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = deliverLater()

    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting += callback
        if (map != null) deliverLater()
    }

    private fun deliverLater() {
        Handler(Looper.getMainLooper()).post {
            val ready = map?.takeIf { view != null } ?: return@post
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it.onMapReady(ready) }
        }
    }
}

/** Draws circles, lines and markers around the camera target at its zoom; taps and drags go to the map's listeners. */
internal class MapCanvas(context: Context) : View(context) {
    lateinit var map: GoogleMap
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dragged: Marker? = null

    private val worldWidth get() = 256.0 * density * 2.0.pow(map.cameraPosition.zoom.toDouble())

    /**
     * The camera's bearing and tilt are ignored here, so a rotated or tilted camera still draws
     * north-up and flat, unlike the SDK.
     */
    private fun toScreen(latLng: LatLng): PointF {
        val projection = SphericalMercatorProjection(worldWidth)
        val center = projection.toPoint(map.cameraPosition.target)
        val point = projection.toPoint(latLng)
        return PointF((point.x - center.x + width / 2).toFloat(), (point.y - center.y + height / 2).toFloat())
    }

    private fun toLatLng(x: Float, y: Float): LatLng {
        val projection = SphericalMercatorProjection(worldWidth)
        val center = projection.toPoint(map.cameraPosition.target)
        return projection.toLatLng(Point(center.x + x - width / 2, center.y + y - height / 2))
    }

    private fun markerAt(x: Float, y: Float) = map.markers.sortedByDescending { it.zIndex }
        .firstOrNull { toScreen(it.position).let { p -> hypot(p.x - x, p.y - y) < 24 * density } }

    override fun onDraw(canvas: Canvas) {
        // Here the map type only picks a flat background colour, while the SDK shows different map
        // imagery for each type.
        canvas.drawColor(when (map.mapType) {
            GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID -> Color.rgb(60, 80, 60)
            GoogleMap.MAP_TYPE_TERRAIN -> Color.rgb(215, 225, 200)
            else -> Color.rgb(232, 230, 225)
        })
        for (circle in map.circles) {
            val center = toScreen(circle.center)
            val radius = (circle.radius * worldWidth / (40075016.686 * cos(Math.toRadians(circle.center.latitude)))).toFloat()
            paint.style = Paint.Style.FILL
            paint.color = circle.fillColor
            canvas.drawCircle(center.x, center.y, radius, paint)
            paint.style = Paint.Style.STROKE
            paint.color = circle.strokeColor
            paint.strokeWidth = circle.strokeWidth
            canvas.drawCircle(center.x, center.y, radius, paint)
        }
        paint.style = Paint.Style.STROKE
        for (line in map.polylines) {
            val path = Path()
            line.points.map(::toScreen).forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            paint.color = line.color
            paint.strokeWidth = line.width
            canvas.drawPath(path, paint)
        }
        for (marker in map.markers.sortedBy { it.zIndex }) {
            val p = toScreen(marker.position)
            val icon = marker.icon?.toDrawable(context)
            canvas.save()
            canvas.rotate(marker.rotation, p.x, p.y)
            if (icon == null) {
                paint.style = Paint.Style.FILL
                paint.color = Color.RED
                canvas.drawCircle(p.x, p.y - 12 * density, 8 * density, paint)
            } else {
                val w = icon.intrinsicWidth.takeIf { it > 0 } ?: (24 * density).toInt()
                val h = icon.intrinsicHeight.takeIf { it > 0 } ?: (24 * density).toInt()
                val left = (p.x - marker.anchorU * w).toInt()
                val top = (p.y - marker.anchorV * h).toInt()
                icon.setBounds(left, top, left + w, top + h)
                icon.draw(canvas)
            }
            canvas.restore()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A drag starts on touch-down here, while the SDK starts a marker drag only after a
            // long press.
            MotionEvent.ACTION_DOWN -> dragged = markerAt(event.x, event.y)?.takeIf { it.isDraggable }?.also { map.markerDragListener?.onMarkerDragStart(it) }
            MotionEvent.ACTION_MOVE -> dragged?.let {
                it.position = toLatLng(event.x, event.y)
                map.markerDragListener?.onMarkerDrag(it)
            }
            MotionEvent.ACTION_UP -> {
                val marker = dragged
                if (marker != null) map.markerDragListener?.onMarkerDragEnd(marker)
                else markerAt(event.x, event.y)?.let { map.markerTapped(it) }
                dragged = null
                performClick()
            }
        }
        // Every touch event is consumed, yet touches off a marker neither pan nor zoom the map,
        // unlike the SDK's gesture-driven map.
        return true
    }

    override fun performClick() = super.performClick()
}
