/*
 * Groups four Dp measures for corners, borders and shadow offsets.
 */
package com.jaltenix.gpscontroller.ui.theme

import androidx.compose.ui.unit.Dp

data class JaltenixShapes(
    val corner: Dp,
    val border: Dp,
    val shadowX: Dp,
    val shadowY: Dp,
)
