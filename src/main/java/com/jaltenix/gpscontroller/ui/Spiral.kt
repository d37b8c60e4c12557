/*
 * Samples an Archimedean spiral around a center coordinate at roughly even arc spacing. The
 * closed-form length from lengthM drives both pointCount's estimate and the step widening in
 * points, which keeps the output near MAX_POINTS. points clamps its inputs, but pointCount does
 * not.
 */
package com.jaltenix.gpscontroller.ui

import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object Spiral {
    /** 單條路線點數上限。 */
    const val MAX_POINTS = 5000

    /** 迴圈數候選。 */
    val TURNS = listOf(1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 30)

    /** 終點半徑候選（公尺）。 */
    val RADII = listOf(100.0, 200.0, 300.0, 500.0, 800.0, 1000.0, 1500.0, 2000.0, 3000.0, 5000.0)

    /** 點間隔候選（公尺）。 */
    val STEPS = listOf(10.0, 20.0, 30.0, 50.0, 80.0, 100.0, 150.0, 200.0)

    /** 阿基米德螺線總長（公尺）。 */
    fun lengthM(turns: Double, radiusM: Double): Double {
        // With r = b·θ and b = R/θmax, the arc length from the center is b/2·(θ√(1+θ²)+asinh θ).
        // For example, 1 turn at 100 m gives θ≈6.283 and b≈15.92, for a length of about 338 m.
        val th = turns * 2.0 * PI
        val b = radiusM / th
        return b / 2.0 * (th * sqrt(1.0 + th * th) + asinh(th))
    }

    /** 以指定步距取樣時的預估點數（含中心點），上限 MAX_POINTS。 */
    fun pointCount(turns: Double, radiusM: Double, stepM: Double): Int =
        min(MAX_POINTS, ceil(lengthM(turns, radiusM) / stepM).toInt() + 1)

    /**
     * 阿基米德螺線取樣。
     *
     * [center] 視為圈中心；總長 turns 圈、外圈半徑 radiusM，依弧長均勻取樣，
     * 第一個點為 center。
     */
    fun points(
        center: Pair<Double, Double>,
        turns: Double,
        radiusM: Double,
        stepM: Double,
    ): List<Pair<Double, Double>> {
        val turnsC = turns.coerceIn(0.5, 50.0)
        val rC = radiusM.coerceIn(20.0, 20000.0)
        val thetaMax = turnsC * 2.0 * PI
        val b = rC / thetaMax
        val total = lengthM(turnsC, rC)
        // 步距下限，使點數不超過 MAX_POINTS
        val effStep = max(stepM.coerceIn(5.0, 1000.0), total / (MAX_POINTS - 1))

        val clat = center.first
        val clng = center.second
        val degPerMeterLat = 1.0 / 111320.0
        // Longitude degrees per meter are divided by cos(latitude) because east-west distances
        // shrink away from the equator.
        val degPerMeterLng = 1.0 / (111320.0 * cos(Math.toRadians(clat)))

        val out = ArrayList<Pair<Double, Double>>()
        out.add(center)
        var theta = 0.0
        while (theta < thetaMax) {
            val r = b * theta
            // On r = bθ, ds/dθ = √(r²+b²), so this dθ advances about effStep meters. Theta is then
            // clamped to thetaMax, so the last point lands exactly on the outer radius even if
            // that final step is shorter.
            val dth = effStep / sqrt(r * r + b * b)
            theta = min(thetaMax, theta + dth)
            val r2 = b * theta
            // At small theta, sin is near 0 and cos near 1, so the spiral leaves the center
            // heading east.
            val lat = clat + r2 * sin(theta) * degPerMeterLat
            val lng = clng + r2 * cos(theta) * degPerMeterLng
            out.add(Pair(lat, lng))
        }
        return out
    }
}
