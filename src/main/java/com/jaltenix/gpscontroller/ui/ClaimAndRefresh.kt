/*
 * Claims an item through Warehouse, then either flies to the returned item or toasts the error,
 * bumping the refresh counter in both cases.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun claimAndRefresh(
    ctx: Context,
    item: Warehouse.Item,
    refresh: MutableIntState,
    onGo: (Place) -> Unit,
    busy: MutableState<Boolean>,
) {
    when (val r = Warehouse.claim(ctx, item.id)) {
        is Warehouse.ClaimResult.Ok -> {
            refresh.intValue++
            fly(onGo, r.item)
        }
        is Warehouse.ClaimResult.Error -> {
            Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
            refresh.intValue++
        }
    }
    // Cleared only after either branch finishes, so the caller can act again.
    busy.value = false
}
