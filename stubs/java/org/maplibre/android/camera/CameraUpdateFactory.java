/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLng(LatLng target) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).build();
    }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).zoom(zoom).build();
    }

    public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).padding(left, top, right, bottom).build();
    }

    /** Centres the bounds at the largest zoom at which they fit inside the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            double w = Math.max(1, map.getProjection().getWidth() - 2.0 * padding);
            double h = Math.max(1, map.getProjection().getHeight() - 2.0 * padding);
            double dx = Math.abs(mercX(bounds.lonEast) - mercX(bounds.lonWest));
            double dy = Math.abs(mercY(bounds.latNorth) - mercY(bounds.latSouth));
            double tile = map.getProjection().tileSize();
            double zx = dx == 0 ? 22 : Math.log(w / (dx * tile)) / Math.log(2);
            double zy = dy == 0 ? 22 : Math.log(h / (dy * tile)) / Math.log(2);
            double zoom = Math.max(0, Math.min(22, Math.min(zx, zy)));
            LatLng c = new LatLng(unmercY((mercY(bounds.latNorth) + mercY(bounds.latSouth)) / 2),
                    (bounds.lonEast + bounds.lonWest) / 2);
            return new CameraPosition.Builder(map.getCameraPosition()).target(c).zoom(zoom).build();
        };
    }

    /** Web Mercator, as a fraction of the world's width: x from 0 (180°W) to 1. */
    public static double mercX(double lng) { return (lng + 180) / 360; }

    public static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public static double unmercY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
