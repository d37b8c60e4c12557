/*
 * Each shape turns a centre and a radius into a path of lat/lng points, and RADII lists preset
 * radii.
 */
package com.jaltenix.gpscontroller.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

enum class RouteShape(val label: String) {
    CIRCLE("圓圈"), SQUARE("方形"), FIGURE8("8 字"), HEART("愛心"), LINE("來回直線");
    fun points(center: Pair<Double, Double>, radius: Double): List<Pair<Double, Double>> {
        val (clat, clng) = center
        // Longitude degrees per metre grow as cos(latitude) shrinks, so east–west offsets scale
        // with latitude.
        val degPerMLat = 1 / 111320.0; val degPerMLng = 1 / (cos(Math.toRadians(clat)) * 111320.0)
        // 以半徑為單位的偏移換算成經緯度
        fun p(dx: Double, dy: Double) = Pair(clat + dy * radius * degPerMLat, clng + dx * radius * degPerMLng)
        // Samples n+1 angles from 0 to 2π, so the last point repeats the first and closes the
        // loop.
        fun ring(n: Int, fx: (Double) -> Double, fy: (Double) -> Double): List<Pair<Double, Double>> =
            (0..n).map { i -> val a = 2 * PI * i / n; p(fx(a), fy(a)) }
        return when (this) {
            CIRCLE -> ring(48, { sin(it) }, { cos(it) })
            // Corners sit at ±1 radius, with the first repeated to close the square.
            SQUARE -> listOf(p(-1.0,1.0), p(1.0,1.0), p(1.0,-1.0), p(-1.0,-1.0), p(-1.0,1.0))
            FIGURE8 -> ring(64, { sin(it) * cos(it) }, { sin(it) })
            // y is shifted up by 0.2.
            HEART  -> ring(64, { 16 * sin(it).pow(3) / 16 }, { (13*cos(it) - 5*cos(2*it) - 2*cos(3*it) - cos(4*it)) / 16 + 0.2 })
            LINE -> listOf(p(-1.0,0.0), p(1.0,0.0))
        }
    }
    companion object {
        val RADII = listOf(30.0, 50.0, 100.0, 200.0, 500.0)
    }
}
