/*
 * Returns a click handler that saves the spot as a place labelled with the star tag, calls
 * libraryChanged, then shows a short toast.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable

@Composable
private fun SpecialAddClick(
    state: AppState,
    sp: Warehouse.Special,
    ctx: Context
) = {
    state.addPlace(sp.name, sp.lat, sp.lng, "⭐ 特殊地點")
    state.libraryChanged()
    Toast.makeText(ctx, "已加入我的特殊地點", Toast.LENGTH_SHORT).show()
}
