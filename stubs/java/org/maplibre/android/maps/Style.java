/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/**
 * A style keeps its sources and layers in order. One loaded from a URI can't fetch that style
 * here, so its base map is a single background layer.
 */
public final class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
        layers.add(new BackgroundLayer("background"));
    }

    public String getUri() { return uri; }
    public boolean isFullyLoaded() { return fullyLoaded; }
    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public Layer getLayer(String id) {
        for (Layer l : layers) if (l.getId().equals(id)) return l;
        return null;
    }

    public void addLayer(Layer layer) {
        if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.add(layer);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public static final class Builder {
        private String uri;
        public Builder fromUri(String uri) { this.uri = uri; return this; }
        Style build() { return new Style(uri); }
    }
}
