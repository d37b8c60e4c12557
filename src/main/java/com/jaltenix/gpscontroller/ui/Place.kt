package com.jaltenix.gpscontroller.ui

/** A saved place. */
data class Place(
    val id: String,
    val name: String,
    val category: String,
    val lat: Double,
    val lng: Double,
    val favorite: Boolean = false,
)
