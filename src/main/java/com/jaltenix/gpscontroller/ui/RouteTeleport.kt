/*
 * Click callback that runs quickTeleport to a saved route's first point through routePickAct, with
 * a message naming the route.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RouteTeleport(private val route: SavedRoute, private val ctx: Context, private val state: AppState, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val onDone: () -> Unit) : () -> Unit {
    override fun invoke() {
        // The route needs at least one point, since first() throws on an empty list.
        val (lat, lng) = route.points.first()
        routePickAct(scope, busy, ctx, onDone, "已飛到「${route.name}」起點") {
            quickTeleport(
                ctx,
                state,
                lat,
                lng
            )
        }
    }
}
