/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.gestures;

public class MoveGestureDetector {
    private final float dx, dy;
    public MoveGestureDetector(float dx, float dy) { this.dx = dx; this.dy = dy; }
    public float getLastDistanceX() { return dx; }
    public float getLastDistanceY() { return dy; }
}
