/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    /** Left, top, right, bottom padding in pixels. */
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double[] padding) {
        this.target = target; this.zoom = zoom; this.padding = padding;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom;
        private double[] padding = new double[4];

        public Builder() { }
        public Builder(CameraPosition from) { target = from.target; zoom = from.zoom; padding = from.padding; }
        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(double z) { zoom = z; return this; }
        public Builder padding(double l, double t, double r, double b) { padding = new double[]{l, t, r, b}; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, padding); }
    }
}
