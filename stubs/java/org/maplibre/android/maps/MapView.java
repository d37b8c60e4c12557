/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles. MapView is
 * a plain View holding one MapLibreMap: the map keeps its camera, style, sources and layers; a tap
 * becomes a LatLng (Web Mercator around the camera target) for the click listeners, a drag pans
 * the camera and reports the move, and every camera change ends in an idle report. The real
 * org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import org.maplibre.android.gestures.MoveGestureDetector;

public class MapView extends View {
    private final MapLibreMap map;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        map = new MapLibreMap(this);

    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }

    /** Hands the map over once the view is ready, as the real view does after its first layout. */
    public void getMapAsync(OnMapReadyCallback callback) { post(() -> callback.onMapReady(map)); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float slop = 8 * getResources().getDisplayMetrics().density;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX(); downY = lastY = e.getY(); dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) {
                    dragging = true;
                    map.moveBegin(new MoveGestureDetector());
                }
                if (dragging) {
                    map.panBy(lastX - e.getX(), lastY - e.getY());
                    lastX = e.getX(); lastY = e.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.moveEnd(new MoveGestureDetector());
                else map.click(new PointF(e.getX(), e.getY()));
                return true;
            default:
                return true;
        }
    }
}
