// Stand-in for the Google Maps SDK's GoogleMap: keeps what the app puts on the map (markers, circles, lines,
// camera, map type, traffic, listeners), drawn by the plain MapCanvas, which reports marker taps and drags.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final View view;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(View view) {
        this.view = view;
        changed = view::invalidate;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options, changed);
        markers.add(marker);
        changed.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, changed);
        circles.add(circle);
        changed.run();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        changed.run();
        return line;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        changed.run();
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** An unmeasured map is taken to fill the screen. */
    public void moveCamera(CameraUpdate update) {
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // Unlike this stub, the SDK throws IllegalStateException for a newLatLngBounds update on a
        // map that has not yet been laid out.
        int width = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
        camera = update.newPosition(camera, width, height, screen.density);
        changed.run();
        main.post(() -> { if (cameraIdleListener != null) cameraIdleListener.onCameraIdle(); });
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, null); }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) { animateCamera(update, callback); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // There is no animation here: the camera jumps at once and onFinish is posted right after.
        // The SDK animates the move and calls onCancel if the animation is interrupted. The
        // durationMs overload ignores its duration.
        moveCamera(update);
        if (callback != null) main.post(callback::onFinish);
    }

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; changed.run(); }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; changed.run(); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    /** A tap the listener does not consume centres the camera on the marker. */
    void markerTapped(Marker marker) {
        // On a tap the listener does not consume, the SDK also opens the marker's info window,
        // which this stub never does.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }
}
