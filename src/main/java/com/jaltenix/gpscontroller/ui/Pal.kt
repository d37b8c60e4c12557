/*
 * Builds a fixed set of Compose colours from a single flag. Each role picks its cartoon or muted
 * value once, at construction. Switching variants therefore means creating a new Pal.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour roles in two variants: the cartoon palette and a muted one.
 */
class Pal(cartoon: Boolean) {
    val red = Color(if (cartoon) 0xFFE4572E else 0xFFC98E7D)
    val pink = Color(if (cartoon) 0xFFFF8DB5 else 0xFFDCAAA2)
    val blue = Color(if (cartoon) 0xFF6CB6FF else 0xFFA9BCCB)
    val blue2 = Color(if (cartoon) 0xFF4A8FDB else 0xFF8EA3B3)
    val yellow = Color(if (cartoon) 0xFFFFD23F else 0xFFE9D39B)
    val gold = Color(if (cartoon) 0xFFF5CF55 else 0xFFD8C08A)
    val straw = Color(if (cartoon) 0xFFF3D27A else 0xFFE8D8B4)
    val brown = Color(if (cartoon) 0xFFA0785A else 0xFFB59B84)
    val brown2 = Color(if (cartoon) 0xFF8A6448 else 0xFFA08770)
    val white = Color(if (cartoon) 0xFFFFFFFF else 0xFFFBF8F3)
    val glass = Color(if (cartoon) 0x8CB4DCFF else 0x99D2DEE6)
    /**
     * The roles from here down ignore the flag and are the same in both variants.
     */
    val purple = Color(0xFF3B2F52)
    val orange = Color(0xFFFF8A3D)
    val leaf = Color(0xFF6CBF5A)
    val shades = Color(0xFF2A2730)
}
