/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public final class MapLibreMap {
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);
        void onMove(MoveGestureDetector detector);
        void onMoveEnd(MoveGestureDetector detector);
    }

    final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, new double[4]);
    private Style style;
    private final List<OnMapClickListener> clicks = new ArrayList<>();
    private final List<OnMoveListener> moves = new ArrayList<>();
    private final List<OnCameraIdleListener> idles = new ArrayList<>();

    MapLibreMap(MapView view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setCameraPosition(CameraPosition p) { camera = p; idle(); }

    /** The stand-in has no animation: every camera change lands at once, then reports idle. */
    public void moveCamera(CameraUpdate u) { setCameraPosition(u.getCameraPosition(this)); }
    public void animateCamera(CameraUpdate u, int durationMs) { moveCamera(u); }
    public void easeCamera(CameraUpdate u, int durationMs) { moveCamera(u); }

    /** The style loads as the real one does, after the call returns. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        Style s = builder.build();
        view.post(() -> { style = s; s.fullyLoaded = true; loaded.onStyleLoaded(s); });
    }

    public Style getStyle() { return style; }

    public void addOnMapClickListener(OnMapClickListener l) { clicks.add(l); }
    public void addOnMoveListener(OnMoveListener l) { moves.add(l); }
    public void addOnCameraIdleListener(OnCameraIdleListener l) { idles.add(l); }

    /** Point features of the given layers' GeoJSON sources that fall inside the screen box. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        for (String id : layerIds) {
            Layer layer = style.getLayer(id);
            if (layer == null || layer.getSourceId() == null) continue;
            Source src = style.getSource(layer.getSourceId());
            if (!(src instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) src).querySourceFeatures(null)) {
                if (!(f.geometry() instanceof Point)) continue;
                Point p = (Point) f.geometry();
                PointF s = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (box.contains(s.x, s.y)) out.add(f);
            }
        }
        return out;
    }

    void click(PointF at) {
        LatLng p = projection.fromScreenLocation(at);
        for (OnMapClickListener l : new ArrayList<>(clicks)) if (l.onMapClick(p)) return;
    }

    void moveBegin(MoveGestureDetector d) { for (OnMoveListener l : new ArrayList<>(moves)) l.onMoveBegin(d); }

    void moveEnd(MoveGestureDetector d) { for (OnMoveListener l : new ArrayList<>(moves)) l.onMoveEnd(d); idle(); }

    /** A drag of dx, dy pixels moves the target the other way, as the content follows the finger. */
    void panBy(float dx, float dy) {
        PointF c = projection.toScreenLocation(camera.target);
        camera = new CameraPosition.Builder(camera).target(projection.fromScreenLocation(new PointF(c.x + dx, c.y + dy))).build();
        for (OnMoveListener l : new ArrayList<>(moves)) l.onMove(new MoveGestureDetector());
    }

    private void idle() { for (OnCameraIdleListener l : new ArrayList<>(idles)) l.onCameraIdle(); }
}
