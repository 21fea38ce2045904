// Stand-in for the Google Maps SDK's Marker: an icon at a point of the stand-in map; changes redraw the map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> markers;
    private final Runnable changed;
    /**
     * Anchor, z-index and draggable are fixed from the options here, and the options' flat flag is
     * dropped, unlike the SDK's Marker, which has setAnchor, setZIndex, setDraggable and setFlat.
     */
    private final float anchorU, anchorV, zIndex;
    private final boolean draggable;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private Object tag;

    public Marker(List<Marker> markers, MarkerOptions options, Runnable changed) {
        this.markers = markers;
        this.changed = changed;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; changed.run(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; changed.run(); }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; changed.run(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getZIndex() { return zIndex; }
    public boolean isDraggable() { return draggable; }

    public void remove() {
        markers.remove(this);
        changed.run();
    }
}
