/*
 * Immutable snapshot of route playback position and flags.
 */
package com.jaltenix.gpscontroller.ui

import kotlin.ranges.coerceIn

data class RoutePlayback(val name: String?, val index: Int, val total: Int, val paused: Boolean, val loop: Boolean) {
    /**
     * A total of 0 or less gives 0; index 30 of 120 gives 0.25.
     */
    val progress: Float get() = if (total <= 0) 0f else (index.toFloat() / total).coerceIn(0f, 1f)
}
