/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A layer keeps the properties set on it by name. */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    private float minZoom;

    protected Layer(String id, String sourceId) { this.id = id; this.sourceId = sourceId; }

    public String getId() { return id; }
    public String getSourceId() { return sourceId; }
    public float getMinZoom() { return minZoom; }
    public void setMinZoom(float zoom) { minZoom = zoom; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
    }

    @SuppressWarnings("unchecked")
    public <T> PropertyValue<T> getProperty(String name) { return new PropertyValue<>(name, (T) properties.get(name)); }
}
