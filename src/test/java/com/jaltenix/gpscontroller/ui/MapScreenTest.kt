/*
 * Exercises the MAP tab through MapScreen with a shared MapController, plus the pure helpers
 * behind it: coordinate parsing, GPX import and simplification, spiral and shape generation, and
 * reverseGeocode. show composes the screen under the CARTOON colours before each test, with the
 * geocoder base pointed at the PlaceSearchServer stub. It then waits until the map style has
 * loaded, because most checks read sources and layers off controller.map. Simulation and route
 * state are faked by writing MockServiceState and calling state.refreshFromService. Service starts
 * are read back from Robolectric's record of started services. close resets MockServiceState so no
 * simulation leaks into the next test.
 */
package com.jaltenix.gpscontroller.ui

import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.jaltenix.gpscontroller.MockServiceState
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.stubs.PlaceSearchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The MAP tab: map taps, search, coordinates, places, the phone's location, routes. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val places = PlaceSearchServer(0)
    private lateinit var activity: ActivityController<ComponentActivity>
    private lateinit var state: AppState
    /**
     * Kept outside the composition so tests can read the camera center and the loaded style
     * directly.
     */
    private val controller = MapController()
    /**
     * Compose state read inside setContent, so flipping it recomposes the screen with the dark
     * colours.
     */
    private var dark by mutableStateOf(false)

    @Before fun show() {
        System.setProperty("jaltenix.geocoder.base", places.base())
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        state = AppState(activity.get())
        activity.get().setContent { CompositionLocalProvider(LocalJaltenixColors provides colorsFor(ThemeStyle.CARTOON, dark)) { MapScreen(state, controller, 60.dp, {}, {}) } }
        compose.waitForIdle()
        // Style-dependent assertions fail if they run before the style has loaded, so setup waits
        // up to 3 s for it.
        compose.waitUntil(3_000) { controller.map?.style != null }
    }

    /** Emptied first, so no text cursor of a test blinks on and keeps the next one busy. */
    @After fun close() {
        activity.get().setContent { }; compose.waitForIdle()
        activity.pause().stop().destroy(); places.close(); System.clearProperty("jaltenix.geocoder.base"); MockServiceState.markStopped() }

    /**
     * performScrollTo fails for nodes outside a scrollable container, so its failure is ignored
     * and the click still happens.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick().also { compose.waitForIdle() }

    /** The name dialog's save button, drawn over the panel's. */
    private fun saveInDialog() { compose.onAllNodesWithText("儲存").let { it[it.fetchSemanticsNodes().size - 1] }.performClick(); compose.waitForIdle() }

    /** The simulation the desktop started, as the service reports it. */
    private fun desktopSimulating(lat: Double, lng: Double) {
        MockServiceState.update(lat, lng, true); state.refreshFromService(); compose.waitForIdle()
    }

    @Test fun tapOnTheMapTeleportsThroughTheLicenceGate() {
        // a tap on a freshly shown map can be swallowed under Robolectric, so tap until it lands
        repeat(3) { if (state.gate == null) { compose.onNodeWithTag("map").performTouchInput { click(center) }; compose.waitForIdle() } }
        // A map tap with no login opens the LOGIN gate and starts no simulation.
        assertEquals(AppState.Gate.LOGIN, state.gate)
        assertNull(state.simulating)
    }

    @Test fun searchBoxFindsPlacesAndTakesPastedCoordinates() {
        fun search(text: String) {
            compose.onNodeWithTag("search").performTextReplacement(text); compose.waitForIdle()
            // Exact matching clicks only the node whose whole text is 搜尋.
            compose.onAllNodesWithText("搜尋", substring = false)[0].performClick(); compose.waitForIdle()
        }
        search("台北")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("台北101").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("台北車站")[0].assertExists()
        tap("台北101")
        // Choosing a result moves the camera to that place's latitude at once.
        assertEquals(25.033968, controller.center()!!.first, 1e-6)
        assertEquals(AppState.Gate.LOGIN, state.gate)                  // teleporting there is behind the licence
        // Choosing a result also closes the list of results.
        assertTrue(compose.onAllNodesWithText("台北車站").fetchSemanticsNodes().isEmpty())
        // A pasted coordinate pair is parsed locally, so the camera has moved by the time the
        // search returns, with no wait on the stub.
        search("25.0330, 121.5654"); assertEquals(25.033 to 121.5654, controller.center())
        search("zzz")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "找不到「zzz」" }
        // reverseGeocode returns a name and district pair, here for the stub's station
        // coordinates.
        assertEquals("台北車站" to "中正區", kotlinx.coroutines.runBlocking { reverseGeocode(25.0478, 121.517) })
    }

    @Test fun theSimulatedSpotCanBeSavedAsAPlaceAndTheRouteControlsReachTheService() {
        desktopSimulating(25.0478, 121.5170)
        // Each poll advances the test clock by 500 ms so time-driven work in the screen can run
        // until the reverse-geocoded name appears.
        compose.waitUntil(5_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText("台北車站").fetchSemanticsNodes().isNotEmpty() }   // reverse geocoded
        // The first saved place gets the default name 地點 1.
        tap("收藏"); saveInDialog()
        assertEquals(listOf("地點 1"), state.places().map { it.name })
        // A playing route at index 5 of 10 is what makes the panel show the pause control.
        MockServiceState.routePlaying = true; MockServiceState.routeTotal = 10; MockServiceState.routeIndex = 5; state.refreshFromService(); compose.waitForIdle()
        tap("暫停")
        // Reads the next service start Robolectric recorded, which here is the one the 暫停 tap
        // issued.
        assertEquals(com.jaltenix.gpscontroller.MockLocationService.ACTION_PAUSE_ROUTE, shadowOf(activity.get().application).nextStartedService.action)
        MockServiceState.routePaused = true; state.refreshFromService(); compose.waitForIdle()
        tap("繼續")
        assertEquals(com.jaltenix.gpscontroller.MockLocationService.ACTION_RESUME_ROUTE, shadowOf(activity.get().application).nextStartedService.action)
        tap("停止")
        assertEquals(com.jaltenix.gpscontroller.MockLocationService.ACTION_STOP_LOCATION, shadowOf(activity.get().application).nextStartedService.action)
        // Stopping records a last-stopped position, which the 回到上次位置 button relies on.
        assertNotNull(state.lastStopped())
        MockServiceState.markStopped(); state.refreshFromService(); compose.waitForIdle()
        tap("回到上次位置")
        // Returning to the last position is also a teleport, so without a login it opens the gate
        // instead of moving.
        assertEquals(AppState.Gate.LOGIN, state.gate)                 // back there is a teleport: behind the licence
    }

    @Test fun flyToThePhonesOwnLocation() {
        val app = activity.get().application
        // Without the granted permission the locate button would have no location to read.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.6; longitude = 120.3; time = System.currentTimeMillis() })
        compose.onNodeWithTag("locate").performClick(); compose.waitForIdle()
        // The camera must land exactly on the simulated latitude within 3 s.
        compose.waitUntil(3_000) { controller.center()?.first == 22.6 }
    }

    @Test fun drawRouteByTapsShapesAndSpiralThenSaveAndEditItsPoints() {
        // The route menu is tapped up to three times until its draw option appears, as a first tap
        // may not take.
        repeat(3) { if (compose.onAllNodesWithText("在地圖上畫一條").fetchSemanticsNodes().isEmpty()) { compose.onNodeWithTag("rt").performClick(); compose.waitForIdle() } }
        tap("在地圖上畫一條")
        // Two taps at different spots give two draft points, and the route source then draws them
        // as a LineString.
        compose.onNodeWithTag("map").performTouchInput { click(centerLeft + androidx.compose.ui.geometry.Offset(200f, 0f)) }
        compose.onNodeWithTag("map").performTouchInput { click(center) }
        compose.waitForIdle()
        assertEquals(2, MapDraft.draft.size)
        assertTrue((controller.map!!.style!!.getSourceAs<GeoJsonSource>("route-src")!!.querySourceFeatures(null)[0].geometry()) is LineString)
        // The circle preset fills the draft with 49 points, the same closed ring RouteShape.CIRCLE
        // produces, with the first point equal to the last.
        tap("圓圈"); assertEquals(49, MapDraft.draft.size)
        // The spiral preset must produce exactly what Spiral.points gives for the current center
        // and these arguments.
        tap("螺旋"); assertEquals(Spiral.points(controller.center()!!, 5.0, 1000.0, 80.0).size, MapDraft.draft.size)
        tap("儲存"); saveInDialog()
        val saved = state.routes().single()
        assertEquals("路線 1", saved.name)

        // Setting pendingRoute makes the panel offer actions for this saved route, and it is set
        // again after the gate interrupts.
        state.pendingRoute = saved; compose.waitForIdle()
        tap("走一次"); assertEquals(AppState.Gate.LOGIN, state.gate)  // playing is behind the licence
        state.pendingRoute = saved; compose.waitForIdle()
        tap("編輯點")
        // Index 1 removes the second point, so saving leaves one point fewer.
        compose.onAllNodesWithText("✕")[1].performClick(); compose.waitForIdle()
        tap("儲存")
        assertEquals(saved.points.size - 1, state.routes().single().points.size)
        // Saving an edit must leave point-edit mode.
        assertNull(MapDraft.editingRouteId)
    }

    @Test fun coordinateParsingRules() {
        // The first number pair in the text is taken, and any label before it is ignored.
        assertEquals(37.8087 to -122.4098, parseCoordinate("Pier 39, 37.8087, -122.4098"))
        assertEquals(25.0 to 121.0, parseCoordinate("25 121"))
        // The pair after @ in a map link is read, and the trailing zoom part is ignored.
        assertEquals(25.0478 to 121.517, parseCoordinate("https://maps.example/@25.0478,121.5170,17z"))
        assertNull(parseCoordinate("no numbers here"))
        // Values out of range, latitude 95.5 and longitude 200.5, give null rather than a clamped
        // point.
        assertNull(parseCoordinate("95.5, 200.5"))
    }

    @Test fun gpxParsingSimplifiesAndRejectsBadFiles() {
        fun parse(xml: String) = Gpx.parse(xml.byteInputStream(), "備用名")
        // 101 collinear points 0.0001° apart in latitude; simplification must reduce them to their
        // two ends.
        val straight = (0..100).joinToString("") { "<trkpt lat=\"${25.0 + it * 0.0001}\" lon=\"121.5\"/>" }
        val t = parse("<gpx><trk><trkseg>$straight</trkseg></trk></gpx>")
        assertEquals("備用名", t.name); assertEquals(101, t.rawCount); assertEquals(2, t.points.size)   // a straight line keeps its ends
        // The route name has its newline and outer spaces collapsed to 晨 跑, and its three points
        // are not collinear, so all of them stay.
        val rte = parse("<gpx><rte><name> 晨\n跑 </name><rtept lat=\"1\" lon=\"1\"/><rtept lat=\"1.01\" lon=\"1.02\"/><rtept lat=\"1.0\" lon=\"1.04\"/></rte></gpx>")
        assertEquals("晨 跑", rte.name); assertEquals(3, rte.points.size)
        // A track with a single point is rejected, because it makes no route.
        assertTrue(runCatching { parse("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>") }.isFailure)
        // A document that declares a DOCTYPE with an entity must fail to parse.
        assertTrue(runCatching { parse("<!DOCTYPE x [<!ENTITY a \"b\">]><gpx/>") }.isFailure)
        // 5000 points zigzag between two latitudes, so little can be dropped as collinear, yet the
        // result must still fit within MAX_POINTS.
        val long = (0 until 5000).map { 25.0 + (it % 2) * 0.001 to 121.0 + it * 0.0001 }
        assertTrue(Gpx.simplify(long).size <= Gpx.MAX_POINTS)
    }

    @Test fun spiralAndShapePointRules() {
        // A long spiral with tight spacing is capped at MAX_POINTS.
        assertEquals(Spiral.MAX_POINTS, Spiral.pointCount(30.0, 5000.0, 10.0))
        // Below the cap, the count is the spiral's length divided by the spacing, rounded up, plus
        // one: a 95 m spiral at 10 m spacing gives ceil(9.5) + 1 = 11.
        assertEquals(kotlin.math.ceil(Spiral.lengthM(1.0, 100.0) / 10).toInt() + 1, Spiral.pointCount(1.0, 100.0, 10.0))
        val pts = Spiral.points(25.0 to 121.0, 2.0, 200.0, 20.0)
        assertEquals(25.0 to 121.0, pts.first())
        // The spiral starts at its center and ends within 2 m of the requested 200 m outer radius.
        assertEquals(200.0, distanceMeters(25.0 to 121.0, pts.last()), 2.0)
        // A square has 5 points because its last corner repeats the first, closing the ring.
        assertEquals(5, RouteShape.SQUARE.points(25.0 to 121.0, 50.0).size)
        val circle = RouteShape.CIRCLE.points(25.0 to 121.0, 100.0)
        assertEquals(circle.first(), circle.last())
        assertTrue(circle.all { kotlin.math.abs(distanceMeters(25.0 to 121.0, it) - 100.0) < 1.0 })
        assertEquals(2, RouteShape.LINE.points(25.0 to 121.0, 30.0).size)
    }

    @Test fun controllerDrawsPinsAndFitsRoutes() {
        // The name of each pin must reach the pins-src features as a name property.
        controller.pins = listOf(Place("p", "家", "", 25.0, 121.5)); controller.drawPins()
        assertEquals("家", controller.map!!.style!!.getSourceAs<GeoJsonSource>("pins-src")!!.querySourceFeatures(null)[0].getStringProperty("name"))
        // Fitting 24–26 and 120–122 centers the camera on the middle of those bounds, 25 and 121.
        controller.fitRoute(listOf(24.0 to 120.0, 26.0 to 122.0))
        assertEquals(25.0, controller.center()!!.first, 0.01); assertEquals(121.0, controller.center()!!.second, 0.01)
        controller.fitRoute(listOf(1.0 to 1.0))                           // one point is no route: nothing moves
        assertEquals(121.0, controller.center()!!.second, 0.01)
    }

    /**
     * Flipping dark recolours the background layer. Each poll advances the clock by 100 ms until
     * that happens; the route casing stays white and the point labels still read the n property.
     */
    @Test fun aThemeSwitchRecoloursTheBaseMapButNotTheRouteOrItsNumbers() {
        val style = controller.map!!.style!!
        dark = true
        compose.waitUntil(3_000) { compose.mainClock.advanceTimeBy(100); style.getLayer("background")!!.getProperty<String>("background-color").value == colorsFor(ThemeStyle.CARTOON, true).map.bg }
        assertEquals("#ffffff", style.getLayer("route-casing")!!.getProperty<String>("line-color").value)
        assertEquals(Expression.get("n").toString(), (style.getLayer("route-pts-label") as SymbolLayer).textField.value.toString())
    }
}
