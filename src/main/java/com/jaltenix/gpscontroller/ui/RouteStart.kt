/*
 * Click callback that runs quickRoute on a saved route through routePickAct, with a message naming
 * the route.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RouteStart(private val route: SavedRoute, private val ctx: Context, private val state: AppState, private val loop: MutableState<Boolean>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val onDone: () -> Unit) : () -> Unit {
    override fun invoke() {
        routePickAct(scope, busy, ctx, onDone, "開始走「${route.name}」") {
            // The loop flag is read inside the lambda, when the action runs, not when this
            // callback is built.
            quickRoute(
                ctx,
                state,
                route,
                routePickLoop(loop)
            )
        }
    }
}
