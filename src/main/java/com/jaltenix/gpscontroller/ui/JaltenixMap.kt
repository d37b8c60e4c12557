/*
 * Draws a MapLibre map in Compose, tints a remote base style with the given palette, and layers on
 * the route, its numbered waypoints, place pins and a current-position dot. The composable builds
 * one MapView, drives it from the host lifecycle, and hands the loaded map to a shared
 * MapController. The controller holds the pins, route and position data, and its draw methods fill
 * the GeoJSON sources. Setup in getMapAsync runs once. Later changes to palette, pins, route and
 * position reach the map only through the LaunchedEffect blocks at the end.
 */
package com.jaltenix.gpscontroller.ui

import android.graphics.RectF
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jaltenix.gpscontroller.ui.theme.MapPalette
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.*
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

private const val STYLE_URL = "https://tiles.openfreemap.org/styles/positron"
/** The sources of the app's own route, waypoint, pin and position layers, which recolor leaves alone. */
private val OWN_SOURCES = setOf("route-src", "route-pts-src", "pins-src", "me-src")

/**
 * 依 layer id 的名稱把底圖 style 各圖層對到調色盤著色。
 */
private fun recolor(style: Style, p: MapPalette) {
    // Each layer takes the first matching branch. The id is lowercased and tested by substring or
    // regex find, so the order of tests decides overlaps: an id such as "road_minor_casing" gets
    // the casing colour because casing is tested before minor.
    for (layer in style.layers) {
        val id = layer.id.lowercase()
        when {
            layer is BackgroundLayer -> layer.setProperties(backgroundColor(p.bg))
            layer is FillLayer -> {
                when {
                    id.contains("water") -> layer.setProperties(fillColor(p.water))
                    // The regex contains() matches any one of these words anywhere in the id.
                    // Water is tested first, so an id containing both "water" and "park" gets the
                    // water colour.
                    id.contains("park|wood|grass|forest|landcover|green".toRegex()) -> layer.setProperties(fillColor(p.park))
                    id.contains("building") -> layer.setProperties(
                        fillColor(p.building), fillOutlineColor(p.buildingLine), fillOpacity(1.0f)
                    )
                    else -> layer.setProperties(fillColor(p.land))
                }
            }
            layer is LineLayer -> {
                when {
                    layer.sourceId in OWN_SOURCES -> {}
                    id.contains("water") -> layer.setProperties(lineColor(p.water))
                    id.contains("rail") -> layer.setProperties(lineColor(p.rail))
                    // Casings get their own opacity from the palette, so the wider outline under a
                    // road can stay fainter than the road itself.
                    id.contains("casing") -> layer.setProperties(lineColor(p.casing), lineOpacity(p.casingOpacity))
                    id.contains("boundary|admin".toRegex()) -> layer.setProperties(lineColor(p.casing))
                    id.contains("minor|service|path|track|street".toRegex()) -> layer.setProperties(lineColor(p.minor))
                    else -> layer.setProperties(lineColor(p.road))
                }
            }
            layer is SymbolLayer -> {
                // 隱藏圖示、只留文字標籤；地名優先顯示繁體中文
                layer.setProperties(textColor(p.text), textHaloColor(p.halo), iconOpacity(0f))
                // The name fallback is applied only to base layers that already have a text field,
                // so icon-only symbol layers get no labels and the app's own labels keep their
                // fields. The coalesce takes the first non-null of name:zh-Hant, name:zh and name.
                if (layer.textField.value != null && layer.sourceId !in OWN_SOURCES) {
                    layer.setProperties(
                        textField(Expression.coalesce(
                            Expression.get("name:zh-Hant"), Expression.get("name:zh"), Expression.get("name")
                        ))
                    )
                }
            }
            // Extruded 3D buildings are hidden entirely rather than recoloured.
            layer is FillExtrusionLayer -> layer.setProperties(visibility(Property.NONE))
            else -> {}
        }
    }
}

@Composable
fun JaltenixMap(
    palette: MapPalette,
    start: Pair<Double, Double>,
    zoom: Double = 15.4,
    me: Pair<Double, Double>?,
    meColor: String,
    controller: MapController,
    onIdle: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
    pins: List<Place> = emptyList(),
    pinColor: String = "#ff8db5",
    route: List<Pair<Double, Double>> = emptyList(),
    routeColor: String = "#6cb6ff",
    onPinClick: (Place) -> Unit = {},
    /** 是否顯示路線各路點的編號標記 */
    showVertices: Boolean = false,
    /** 使用者點到標記以外處時回傳經緯 */
    onMapClick: ((Double, Double) -> Unit)? = null,
) {
    // 回呼用 rememberUpdatedState 讀取：地圖監聽只註冊一次，避免抓到舊 lambda
    val onPinClickState = rememberUpdatedState(onPinClick)
    val onMapClickState = rememberUpdatedState(onMapClick)
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // MapLibre.getInstance must run before the MapView is constructed. remember keeps that single
    // view across recompositions, and onCreate gets an empty Bundle, so no saved map state is
    // restored.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(Bundle()) }
    }

    // Keyed on lifecycle, so a new lifecycle owner removes the old observer and destroys the view
    // before the effect runs again.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        onDispose {
            lifecycle.removeObserver(obs); mapView.onStop(); mapView.onDestroy()
            // Clearing map and pendingFit stops later controller calls and the palette effect from
            // touching a destroyed view, and drops a fit request that can no longer run.
            controller.map = null
            controller.pendingFit = null
        }
    }

    AndroidView(factory = {
        mapView.getMapAsync { map ->
            controller.map = map
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false
            map.uiSettings.isCompassEnabled = false
            map.uiSettings.isRotateGesturesEnabled = false
            map.uiSettings.isTiltGesturesEnabled = false
            map.cameraPosition = CameraPosition.Builder()
                .target(LatLng(start.first, start.second)).zoom(zoom).build()
            // Padding is applied only when either edge is set. With padTop 100 and padBottom 0,
            // the visible centre shifts down by half the top padding.
            if (controller.padTop != 0 || controller.padBottom != 0) {
                map.moveCamera(
                    CameraUpdateFactory.paddingTo(
                        0.0, controller.padTop.toDouble(), 0.0, controller.padBottom.toDouble()
                    )
                )
            }
            // setStyle loads asynchronously. Everything in this block runs after the base style
            // arrives, and each added layer stacks above the earlier ones.
            map.setStyle(Style.Builder().fromUri(STYLE_URL)) { style ->
                recolor(style, palette)
                // 路線：白色外框＋主線
                style.addSource(GeoJsonSource("route-src"))
                // The 8px white casing is added before the 4.5px line, so it draws underneath and
                // shows as a white border on each side.
                style.addLayer(
                    LineLayer("route-casing", "route-src").withProperties(
                        lineColor("#ffffff"), lineWidth(8.0f), lineOpacity(0.85f),
                        lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND)
                    )
                )
                style.addLayer(
                    LineLayer("route-line", "route-src").withProperties(
                        lineColor(routeColor), lineWidth(4.5f),
                        lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND)
                    )
                )
                // 路線路點：圓點＋編號標籤
                style.addSource(GeoJsonSource("route-pts-src"))
                style.addLayer(
                    CircleLayer("route-pts", "route-pts-src").withProperties(
                        circleRadius(5.5f), circleColor("#ffffff"),
                        circleStrokeColor(routeColor), circleStrokeWidth(2.5f)
                    )
                )
                // Waypoint labels read the "n" property and sit about 1.4 text sizes above the
                // dot. They may overlap other labels, so every number stays visible.
                style.addLayer(
                    SymbolLayer("route-pts-label", "route-pts-src").withProperties(
                        textField(Expression.get("n")), textSize(12.0f),
                        textOffset(arrayOf(0.0f, -1.4f)),
                        textColor(palette.text), textHaloColor(palette.halo), textHaloWidth(1.5f),
                        textAllowOverlap(true)
                    )
                )
                // 標記：圓點＋名稱標籤（名稱在高縮放才顯示）
                style.addSource(GeoJsonSource("pins-src"))
                style.addLayer(
                    CircleLayer("pins-dot", "pins-src").withProperties(
                        circleRadius(6.5f), circleColor(pinColor),
                        circleStrokeColor("#2a2730"), circleStrokeWidth(2f)
                    )
                )
                // Pin names appear only from zoom 13 up. textOptional lets a pin's label be
                // dropped on collision while its dot stays on the map.
                style.addLayer(
                    SymbolLayer("pins-label", "pins-src").withProperties(
                        textField(Expression.get("name")), textSize(11.5f),
                        textOffset(arrayOf(0.0f, 1.3f)), textAnchor(Property.TEXT_ANCHOR_TOP),
                        textColor(palette.text), textHaloColor(palette.halo), textHaloWidth(1.5f),
                        textOptional(true)
                    ).also { it.minZoom = 13f }
                )
                // The sources exist only from this point on. Pins and route set on the controller
                // before the style loaded are drawn here.
                controller.drawPins()
                controller.drawRoute()
                // 目前位置圓點（由 drawMe 更新）
                style.addSource(GeoJsonSource("me-src"))
                // The position dot is added last, so it draws above the route and pins.
                style.addLayer(
                    CircleLayer("me-dot", "me-src").withProperties(
                        circleRadius(7.0f), circleColor(meColor),
                        circleStrokeColor("#ffffff"), circleStrokeWidth(2.5f)
                    )
                )
                controller.drawMe()
                // pendingFit is cleared before animateFit runs, so a fit requested before the
                // style loaded plays exactly once.
                controller.pendingFit?.let { controller.pendingFit = null; controller.animateFit(it) }
            }
            // 點到標記交給 onPinClick；點到空白處交給 onMapClick
            map.addOnMapClickListener { pt ->
                val sp = map.projection.toScreenLocation(pt)
                // The hit box is 48×48 screen pixels centred on the tap. Only pins-dot is queried,
                // so tapping a pin's label alone does not count as a pin tap.
                val half = 24f
                val feats = map.queryRenderedFeatures(
                    RectF(sp.x - half, sp.y - half, sp.x + half, sp.y + half),
                    "pins-dot"
                )
                // The id read from the rendered feature is matched back to the controller's
                // current pins to recover the full Place.
                val id = feats.firstOrNull()?.getStringProperty("id")
                controller.pins.firstOrNull { it.id == id }
                    ?.let { onPinClickState.value(it); return@addOnMapClickListener true }
                // Returning true consumes the tap. When no pin is hit and onMapClick is null, the
                // method returns false and the map handles the tap normally.
                onMapClickState.value?.let { it(pt.latitude, pt.longitude); return@addOnMapClickListener true }
                false
            }
            // 手勢開始移動地圖時通知 controller.onUserGesture
            map.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                // Only onMoveBegin is used. It fires for drag gestures, not for camera moves made
                // in code.
                override fun onMoveBegin(detector: MoveGestureDetector) { controller.onUserGesture?.invoke() }
                override fun onMove(detector: MoveGestureDetector) {}
                override fun onMoveEnd(detector: MoveGestureDetector) {}
            })
            map.addOnCameraIdleListener {
                // This runs whenever the camera settles, whether after a gesture or after a move
                // made in code, and reports the centre.
                map.cameraPosition.target?.let { onIdle(it.latitude, it.longitude) }
            }
        }
        mapView
    }, modifier = modifier)

    LaunchedEffect(palette) {
        // On the first composition the map is usually not ready, so this returns early, and the
        // style callback does the initial recolour.
        val map = controller.map ?: return@LaunchedEffect
        // isFullyLoaded skips a style that is still loading, because its layer list would be
        // incomplete.
        map.style?.let { s -> if (s.isFullyLoaded) recolor(s, palette) }
    }
    LaunchedEffect(pins) { controller.pins = pins; controller.drawPins() }
    // Route points and the vertex flag share one effect, so either change redraws the route with
    // both current values.
    LaunchedEffect(route, showVertices) {
        controller.route = route
        controller.showVertices = showVertices
        controller.drawRoute()
    }
    LaunchedEffect(me) { controller.me = me; controller.drawMe() }
}
