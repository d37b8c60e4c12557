/*
 * Click callback that expands or collapses one saved route by its id.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.MutableState

internal class RouteToggle(private val route: SavedRoute, private val open: MutableState<String?>) : () -> Unit {
    // Collapses the route if it is already open, otherwise opens it.
    override fun invoke() {
        // The state holds a single id or null, so at most one route is marked open.
        setRoutePickOpen(
            open,
            if (routePickOpen(open) == route.id) null else route.id
        )
    }
}
