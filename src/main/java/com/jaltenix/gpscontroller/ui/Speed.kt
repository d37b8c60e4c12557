/*
 * Lists preset travel speeds in km/h with display labels, and CUSTOM carries zero.
 */
package com.jaltenix.gpscontroller.ui

enum class Speed(val label: String, val kmh: Double) {
    WALK("步行", 5.0), RUN("跑步", 10.0), BIKE("腳踏車", 18.0), CAR("開車", 50.0), CUSTOM("自訂", 0.0)
}
