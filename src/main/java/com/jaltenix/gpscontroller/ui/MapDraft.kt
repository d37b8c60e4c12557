/*
 * Keeps the route-drawing draft in one process-wide object whose fields are Compose snapshot
 * state, so composables reading them recompose when they change.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 繪線草稿狀態（Compose 可觀察）。 */
object MapDraft {
    var drawing by mutableStateOf(false)
    var draft by mutableStateOf<List<Pair<Double, Double>>>(emptyList())
    /** 選取的路線形狀；null 表示未選 */
    var shape by mutableStateOf<RouteShape?>(null)
    /** 螺旋開關 */
    var spiral by mutableStateOf(false)
    /**
     * These spiral and shape parameters are only defaults; nothing here bounds them.
     */
    var sTurns by mutableStateOf(5)            // 螺旋圈數
    var sRadius by mutableStateOf(1000.0)      // 螺旋半徑
    var sStep by mutableStateOf(80.0)          // 螺旋間距
    var radius by mutableStateOf(50.0)         // 形狀半徑
    /** 目前編輯中路線 ID */
    var editingRouteId by mutableStateOf<String?>(null)

    /** 清掉形狀挑選狀態 */
    fun clearShapePick() { shape = null; spiral = false }
}
