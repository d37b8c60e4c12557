/*
 * Click callback that passes a place's latitude and longitude, with the captured scope, busy flag,
 * context, state and completion callback, to coordPickGo.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CoordPickSelect(private val place: Place, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val ctx: Context, private val state: AppState, private val onDone: () -> Unit) : () -> Unit {
    override fun invoke() {
        coordPickGo(scope, busy, ctx, state, onDone, place.lat, place.lng)
    }
}
