/*
 * Flies the map camera to the phone's location, or shows a toast with an error when no fix can be
 * obtained.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast

/** 相機飛回手機真實定位；尚無定位時先提示並等待取得。 */
suspend fun flyToPhoneLocation(state: AppState, ctx: Context, controller: MapController) {
    // The slower fresh lookup runs only when no cached fix exists.
    val real = state.realLocation() ?: run {
        Toast.makeText(ctx, "定位中…", Toast.LENGTH_SHORT).show()
        state.currentRealLocation()
    }
    if (real != null) controller.flyTo(real.first, real.second, 16.0)
    else Toast.makeText(ctx, "抓不到手機定位，請確認定位已開啟", Toast.LENGTH_SHORT).show()
}
