/*
 * Holds one search result: a name, detail text and coordinates.
 */
package com.jaltenix.gpscontroller.ui

data class SearchHit(val name: String, val detail: String, val lat: Double, val lng: Double)
