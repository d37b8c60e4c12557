/*
 * Holds the data for the map's pin, route and current-position layers, and turns camera requests
 * into MapLibre calls on a map that may be bound later. Callers set pins, route or me and then
 * call the matching draw method, which replaces the whole GeoJSON of a named style source. Every
 * draw and camera call quietly returns while the map or its style is absent. fitRoute records the
 * last route and its time so setPadding can refit it shortly after, and it parks the route in
 * pendingFit when no map is bound.
 */
package com.jaltenix.gpscontroller.ui

import android.os.SystemClock
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * 地圖指令橋接：以 MapLibre 原生 API 更新圖層資料（GeoJSON 來源）與移動相機。
 */
class MapController {
    /**
     * Null until a map is bound; until then each method does nothing, and center returns null.
     */
    internal var map: MapLibreMap? = null
    var onUserGesture: (() -> Unit)? = null
    internal var pins: List<Place> = emptyList()
    /**
     * Pairs are (lat, lng); drawing swaps them into GeoJSON's (lng, lat) order.
     */
    internal var route: List<Pair<Double, Double>> = emptyList()
    /** 目前位置座標；null 時清空對應圖層 */
    internal var me: Pair<Double, Double>? = null
    internal var padTop = 0
    internal var padBottom = 0
    /**
     * The last route passed to fitRoute, stamped in uptime milliseconds; it is set even when the
     * fit is deferred.
     */
    private var lastFit: List<Pair<Double, Double>>? = null
    private var lastFitAt = 0L
    /** 地圖尚未綁定時暫存的待 fit 路線 */
    internal var pendingFit: List<Pair<Double, Double>>? = null

    /** 設定地圖上下可視邊距；剛 fit 過的路線會依新邊距重新 fit。 */
    fun setPadding(top: Int, bottom: Int) {
        padTop = top; padBottom = bottom
        val m = map ?: return
        // paddingTo takes left, top, right, bottom, so only vertical padding is applied and
        // horizontal padding is reset to 0.
        m.moveCamera(CameraUpdateFactory.paddingTo(0.0, top.toDouble(), 0.0, bottom.toDouble()))
        val lf = lastFit
        // For example, a fit at 10000 ms and a padding change at 11200 ms gives 1200 < 1500, so
        // the route is refit, with the default 160 padding; at 11600 ms it is not refit.
        if (lf != null && SystemClock.uptimeMillis() - lastFitAt < 1500)
            animateFit(lf)  // 1.5 秒內剛 fit 過才補做一次
    }

    /** 飛到經緯度；帶 zoom 時一併縮放 */
    fun flyTo(lat: Double, lng: Double, zoom: Double? = null) {
        val m = map ?: return
        // Without a zoom, the current zoom level is kept.
        val cam = if (zoom != null) CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), zoom)
        else CameraUpdateFactory.newLatLng(LatLng(lat, lng))
        m.animateCamera(cam, 600)
    }

    /** 當前相機中心座標（緯度, 經度） */
    fun center(): Pair<Double, Double>? {
        val m = map ?: return null
        val pos = m.cameraPosition ?: return null
        val t = pos.target ?: return null
        return t.latitude to t.longitude
    }

    /** 以 ease 動畫讓相機跟隨指定座標 */
    fun follow(lat: Double, lng: Double) {
        // Eases over 900 ms without changing the zoom.
        map?.easeCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)), 900)
    }

    internal fun drawPins() {
        val m = map ?: return
        // If the style or source is not loaded, pins stay stale until this is called again.
        val src = m.style?.getSourceAs<GeoJsonSource>("pins-src") ?: return
        src.setGeoJson(FeatureCollection.fromFeatures(pins.map {
            Feature.fromGeometry(Point.fromLngLat(it.lng, it.lat)).apply {
                addStringProperty("id", it.id)
                addStringProperty("name", it.name)
            }
        }))
    }

    internal fun drawRoute() {
        val m = map ?: return
        val src = m.style?.getSourceAs<GeoJsonSource>("route-src") ?: return
        // A LineString needs two points, so 0 or 1 point clears the line.
        if (route.size < 2) src.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        else src.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(route.map { Point.fromLngLat(it.second, it.first) })))
        // 繪線節點：起點標「起」、終點標「終」，其餘留空
        m.style?.getSourceAs<GeoJsonSource>("route-pts-src")?.setGeoJson(
            FeatureCollection.fromFeatures(if (!showVertices) emptyList() else route.withIndex().mapIndexed { i, p ->
                Feature.fromGeometry(Point.fromLngLat(p.value.second, p.value.first)).apply {
                    addStringProperty("n", if (i == 0) "起" else if (i == route.size - 1 && route.size > 1) "終" else "")
                }
            }))
    }

    /** 是否顯示繪線節點 */
    internal var showVertices = false

    /** 讓相機框住整條路線；點要給 ≥ 2 個才算一條線。
     *  地圖尚未綁定時先存入 pendingFit。 */
    fun fitRoute(points: List<Pair<Double, Double>>, padding: Int = 160) {
        // A lone point is ignored and lastFit stays unchanged.
        if (points.size < 2) return
        lastFit = points; lastFitAt = SystemClock.uptimeMillis()
        if (map == null) { pendingFit = points; return }
        // Drops any stale deferred fit, because this fit supersedes it.
        pendingFit = null
        animateFit(points, padding)
    }

    internal fun animateFit(points: List<Pair<Double, Double>>, padding: Int = 160) {
        val m = map ?: return
        val b = LatLngBounds.Builder()
        for ((lat, lng) in points) b.include(LatLng(lat, lng))
        // Any exception from building the bounds or animating is swallowed, so the camera stays
        // where it was.
        try { m.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), padding), 700) }
        catch (e: Throwable) {}
    }

    internal fun drawMe() {
        val m = map ?: return
        val src = m.style?.getSourceAs<GeoJsonSource>("me-src") ?: return
        val p = me
        // A null position clears the layer instead of leaving the old dot.
        if (p == null) src.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        else src.setGeoJson(Point.fromLngLat(p.second, p.first))
    }
}
