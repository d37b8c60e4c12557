/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean attribution = true, logo = true, compass = true, rotate = true, tilt = true;

    public boolean isAttributionEnabled() { return attribution; }
    public void setAttributionEnabled(boolean v) { attribution = v; }
    public boolean isLogoEnabled() { return logo; }
    public void setLogoEnabled(boolean v) { logo = v; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean v) { compass = v; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean v) { rotate = v; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean v) { tilt = v; }
}
