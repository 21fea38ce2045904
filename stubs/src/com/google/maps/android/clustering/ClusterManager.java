// Stand-in for maps-utils' ClusterManager: keeps the items, groups those within 100 dp of each other at the
// camera's zoom (the library's distance-based algorithm), has the renderer draw the groups, routes marker taps.
package com.google.maps.android.clustering;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.projection.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> { boolean onClusterItemClick(T item); }

    private static final double MAX_DISTANCE_DP = 100;
    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private DefaultClusterRenderer<T> renderer;
    private Float clusteredZoom;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() { return renderer; }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.emptySet());
        this.renderer = renderer;
        cluster();
    }

    public boolean addItems(Collection<T> newItems) { return items.addAll(newItems); }
    public void clearItems() { items.clear(); }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) { itemClickListener = listener; }

    /**
     * Clustering and drawing run at once on the calling thread in this stub, unlike the library,
     * which clusters on a background task and renders afterwards.
     */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().getZoom();
        renderer.onClustersChanged(clusters(clusteredZoom));
    }

    @Override
    public void onCameraIdle() {
        if (clusteredZoom == null || clusteredZoom != map.getCameraPosition().getZoom()) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        // Taps on group markers find no item, so they return false here, unlike the library, which
        // also offers a cluster-click listener for them.
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    // Each item not yet taken gathers the items in a square of 100 dp around it; an item goes to the nearest such centre.
    private Set<Cluster<T>> clusters(float zoom) {
        SphericalMercatorProjection unit = new SphericalMercatorProjection(1);
        double half = MAX_DISTANCE_DP / Math.pow(2, (int) zoom) / 256 / 2;
        List<T> all = new ArrayList<>(items);
        Map<T, Point> points = new HashMap<>();
        for (T item : all) points.put(item, unit.toPoint(item.getPosition()));
        Map<T, Double> distances = new HashMap<>();
        Map<T, StaticCluster<T>> owners = new HashMap<>();
        Set<Cluster<T>> result = new LinkedHashSet<>();
        for (T candidate : all) {
            if (owners.containsKey(candidate)) continue;
            Point c = points.get(candidate);
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            result.add(cluster);
            for (T item : all) {
                Point p = points.get(item);
                if (Math.abs(p.x - c.x) > half || Math.abs(p.y - c.y) > half) continue;
                double distance = (p.x - c.x) * (p.x - c.x) + (p.y - c.y) * (p.y - c.y);
                Double old = distances.get(item);
                if (old != null) {
                    if (old < distance) continue;
                    owners.get(item).items.remove(item);
                }
                distances.put(item, distance);
                cluster.items.add(item);
                owners.put(item, cluster);
            }
        }
        return result;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) { this.position = position; }

        @Override public LatLng getPosition() { return position; }
        @Override public Collection<T> getItems() { return items; }
        @Override public int getSize() { return items.size(); }
    }
}
