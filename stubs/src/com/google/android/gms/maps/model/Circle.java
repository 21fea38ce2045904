// Stand-in for the Google Maps SDK's Circle: a circle of a radius in metres on the stand-in map.
package com.google.android.gms.maps.model;

public class Circle {
    private final Runnable changed;
    private final CircleOptions options;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options, Runnable changed) {
        this.options = options;
        this.changed = changed;
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; changed.run(); }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; changed.run(); }
    public float getStrokeWidth() { return options.getStrokeWidth(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public int getFillColor() { return options.getFillColor(); }
}
