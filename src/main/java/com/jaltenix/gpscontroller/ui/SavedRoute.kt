/*
 * Stores a named route's coordinate pairs and computes its total length once, on first access.
 */
package com.jaltenix.gpscontroller.ui

/**
 * With fewer than two points, meters is 0.0; it is not part of equals or copy.
 */
data class SavedRoute(
    val id: String,
    val name: String,
    val category: String,
    val points: List<Pair<Double, Double>>,
    val favorite: Boolean = false
) {
    // Total length of the route: sum of distances between consecutive points
    val meters by lazy { points.zipWithNext { a, b -> distanceMeters(a, b) }.sum() }
}
