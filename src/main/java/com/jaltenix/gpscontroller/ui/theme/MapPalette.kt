package com.jaltenix.gpscontroller.ui.theme

/** Colours for the roles of the tile map. */
data class MapPalette(
    val bg: String, val water: String, val park: String, val land: String,
    val building: String, val buildingLine: String, val road: String,
    val casing: String,             // road casing
    val minor: String, val rail: String, val text: String, val halo: String,
    val casingOpacity: Float = 1f,
)
