/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.geometry;

public class LatLngBounds {
    public final double latNorth, lonEast, latSouth, lonWest;

    LatLngBounds(double n, double e, double s, double w) { latNorth = n; lonEast = e; latSouth = s; lonWest = w; }

    public static final class Builder {
        private double n = -90, e = -180, s = 90, w = 180;
        private int count;

        public Builder include(LatLng p) {
            n = Math.max(n, p.getLatitude()); s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude()); w = Math.min(w, p.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from less than 2 points");
            return new LatLngBounds(n, e, s, w);
        }
    }
}
