/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

/** Keeps the features last set on it. */
public class GeoJsonSource extends Source {
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) { super(id); }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> f = collection.features();
        features = f == null ? new ArrayList<>() : new ArrayList<>(f);
    }

    public void setGeoJson(Feature feature) { features = new ArrayList<>(List.of(feature)); }

    public void setGeoJson(Geometry geometry) { setGeoJson(Feature.fromGeometry(geometry)); }

    /** The features held; the stand-in takes no filter. */
    public List<Feature> querySourceFeatures(Expression filter) { return new ArrayList<>(features); }
}
