/*
 * Stand-in for MapLibre Native (org.maplibre.android), whose renderer needs native code that can
 * not load here. Only the members the app calls, doing the work without drawing tiles: see
 * maps/MapView.java. The real org.maplibre.gl:android-sdk-geojson jar serves org.maplibre.geojson.
 */
package org.maplibre.android.style.expressions;

import java.util.Arrays;

/** An expression as the operator and its arguments, as in the style JSON. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) { this.operator = operator; this.arguments = arguments; }

    public static Expression get(String key) { return new Expression("get", key); }
    public static Expression coalesce(Expression... input) { return new Expression("coalesce", (Object[]) input); }

    @Override public String toString() { return "[\"" + operator + "\", " + Arrays.toString(arguments) + "]"; }
}
