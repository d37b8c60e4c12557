/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import static org.maplibre.android.camera.CameraUpdateFactory.mercX;
import static org.maplibre.android.camera.CameraUpdateFactory.mercY;
import static org.maplibre.android.camera.CameraUpdateFactory.unmercY;

/** Web Mercator with 512 dp tiles around the camera target, which sits at the padded centre. */
public final class Projection {
    private final MapLibreMap map;

    Projection(MapLibreMap map) { this.map = map; }

    public int getWidth() { return Math.max(1, map.view.getWidth()); }
    public int getHeight() { return Math.max(1, map.view.getHeight()); }
    public double tileSize() { return 512 * map.view.getResources().getDisplayMetrics().density; }

    private double world() { return tileSize() * Math.pow(2, map.getCameraPosition().zoom); }

    private PointF centre() {
        double[] p = map.getCameraPosition().padding;
        return new PointF((float) (p[0] + (getWidth() - p[0] - p[2]) / 2), (float) (p[1] + (getHeight() - p[1] - p[3]) / 2));
    }

    public PointF toScreenLocation(LatLng p) {
        CameraPosition cam = map.getCameraPosition();
        PointF c = centre();
        double w = world();
        return new PointF((float) (c.x + (mercX(p.getLongitude()) - mercX(cam.target.getLongitude())) * w),
                (float) (c.y + (mercY(p.getLatitude()) - mercY(cam.target.getLatitude())) * w));
    }

    public LatLng fromScreenLocation(PointF s) {
        CameraPosition cam = map.getCameraPosition();
        PointF c = centre();
        double w = world();
        double x = mercX(cam.target.getLongitude()) + (s.x - c.x) / w;
        double y = mercY(cam.target.getLatitude()) + (s.y - c.y) / w;
        return new LatLng(unmercY(y), x * 360 - 180);
    }
}
