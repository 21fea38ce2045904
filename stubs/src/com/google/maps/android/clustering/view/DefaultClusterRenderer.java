// Stand-in for maps-utils' DefaultClusterRenderer: turns the ClusterManager's groups into markers on the map, one
// per item or one per group (shouldRenderAsCluster), through the overridable onBefore...Rendered hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    private final Context context;
    private final GoogleMap map;
    private Map<T, Marker> itemMarkers = new LinkedHashMap<>();
    private final List<Marker> clusterMarkers = new ArrayList<>();

    /**
     * The manager argument is ignored in this stub, and markers go straight onto the map, unlike
     * the library, which creates them through the manager's marker collections.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
    }

    /** Items keep their marker while they stay on their own; group markers are made anew. */
    public void onClustersChanged(Set<Cluster<T>> clusters) {
        Map<T, Marker> old = itemMarkers;
        itemMarkers = new LinkedHashMap<>();
        for (Marker marker : clusterMarkers) marker.remove();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.add(map.addMarker(options));
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = old.remove(item);
                if (marker != null) {
                    itemMarkers.put(item, marker);
                    onClusterItemUpdated(item, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(item, map.addMarker(options));
                }
            }
        }
        for (Marker marker : old.values()) marker.remove();
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) { return cluster.getSize() >= 4; }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {}

    protected void onClusterItemUpdated(T item, Marker marker) {
        marker.setTitle(item.getTitle());
        if (!marker.getPosition().equals(item.getPosition())) marker.setPosition(item.getPosition());
    }

    /** A round badge with the group's size, "10+", "20+", ... from 10 up. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        int size = cluster.getSize();
        String text = String.valueOf(size);
        for (int bucket : BUCKETS) if (size >= bucket) text = bucket + "+";
        float density = context.getResources().getDisplayMetrics().density;
        int side = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Every group gets this one colour in this stub, unlike the library's renderer, which
        // shifts the badge hue with the group's size.
        paint.setColor(Color.rgb(0, 153, 204));
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, side / 2f, side / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f);
    }

    public Marker getMarker(T clusterItem) { return itemMarkers.get(clusterItem); }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : itemMarkers.entrySet()) if (entry.getValue() == marker) return entry.getKey();
        return null;
    }
}
