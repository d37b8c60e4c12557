/*
 * Holds one complete theme's colours as Compose Color values, with the tile map's colours nested
 * as a MapPalette of strings.
 */
package com.jaltenix.gpscontroller.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, it compares by value, and copy can derive a variant with a few colours
 * changed.
 */
data class JaltenixColors(
    val style: ThemeStyle,
    val dark: Boolean,
    val bg: Color,        // app background
    val bgLine: Color,
    val bgMargin: Color,
    val surface: Color,   // card / surface
    val ink: Color,       // primary text
    val soft: Color,      // secondary text
    val line: Color,
    val shadow: Color,
    val a1: Color, val a2: Color, val a3: Color, val a4: Color,
    val onAccent: Color,
    val ctaBg: Color,
    val ctaFg: Color,
    val ctaShadow: Color,
    val highlight: Color,
    val map: MapPalette,
)
