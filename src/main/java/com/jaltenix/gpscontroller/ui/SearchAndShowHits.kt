/*
 * Runs a place search on the typed text and publishes the results through shared Compose state.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 搜尋：用正在輸入的字查，結果放進 hits（不自動飛過去）；查無結果時提示。 */
suspend fun searchAndShowHits(ctx: Context, query: MutableState<String>, hits: MutableState<List<SearchHit>>) {
    hits.value = searchPlaces(query.value)
    // An empty result list triggers the not-found toast.
    if (hits.value.isEmpty()) Toast.makeText(ctx, "找不到「${query.value}」", Toast.LENGTH_SHORT).show()
}
