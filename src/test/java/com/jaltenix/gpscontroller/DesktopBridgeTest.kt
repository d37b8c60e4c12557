package com.jaltenix.gpscontroller

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.HandlerThread
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowLocationManager

/** The part the desktop program drives: broadcasts, the service and its notification, the HTTP API. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DesktopBridgeTest.TestProviders::class])
class DesktopBridgeTest {
    /** Robolectric has no test providers: this keeps what the app sets on them. */
    @Implements(LocationManager::class)
    class TestProviders : ShadowLocationManager() {
        companion object {
            /**
             * Last fix per provider name, kept in insertion order. The bridge test reads its keys
             * and values directly.
             */
            val locations = linkedMapOf<String, android.location.Location>()
            private val added = mutableSetOf<String>()
            @Resetter @JvmStatic fun clear() { locations.clear(); added.clear() }
        }
        /**
         * Only the name is recorded; the capability flags and the power and accuracy values are
         * ignored.
         */
        @Implementation fun addTestProvider(name: String, n: Boolean, s: Boolean, c: Boolean, m: Boolean,
                                                     a: Boolean, sp: Boolean, b: Boolean, p: Int, acc: Int) { added += name }
        /**
         * Enabling a name that was never added fails with IllegalArgumentException from require,
         * so the app must add a provider before it enables one.
         */
        @Implementation fun setTestProviderEnabled(name: String, enabled: Boolean) { require(name in added) }
        @Implementation fun setTestProviderLocation(name: String, l: android.location.Location) {
            // The location is copied, so later changes to the app's own Location object don't
            // alter what was recorded here.
            require(name in added) { "not a test provider" }; locations[name] = android.location.Location(l)
        }
        /**
         * Removal also forgets the last fix, which is how the STOP test ends up with an empty map.
         */
        @Implementation fun removeTestProvider(name: String) { added -= name; locations -= name }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Created by deliverStartedServices on the first matching intent and reused after that, so
     * every start command reaches the same instance.
     */
    private var service: ServiceController<MockLocationService>? = null

    /**
     * Fine location is granted and location is turned on before each test, so the app's permission
     * and setting checks see them as granted.
     */
    @Before fun grant() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
    }

    @After fun tearDown() {
        // Destroying the service and resetting the shared state keeps the tests independent. The
        // refused-broadcast test relies on lastDesktopCommandAt starting at 0.
        service?.destroy()
        MockServiceState.markStopped(); MockServiceState.lastDesktopCommandAt = 0
    }

    /** Runs the intents the app sent to the service through it, as Android would. */
    private fun deliverStartedServices(): Int {
        // Counts only intents delivered to MockLocationService. Intents for other services, such
        // as the joystick's own start, are dequeued and dropped without being counted.
        var n = 0
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return n
            if (i.component?.className != MockLocationService::class.java.name) continue
            val c = service ?: Robolectric.buildService(MockLocationService::class.java, i).create().also { service = it }
            // The startId counts up from 1. The returned n lets a test assert how many starts a
            // broadcast caused: 1 for a valid SET, 0 when the broadcast is refused.
            c.withIntent(i).startCommand(0, ++n)
        }
    }

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        // setPackage keeps the broadcast inside this app. Idling the main looper runs the
        // receivers before the call returns.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds the service's background HandlerThread by name among the live threads. It throws
     * NoSuchElementException if none is running, so call it only after the service has started.
     */
    private fun worker(): Looper = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
        .last { it.name == "mock-location-worker" && it.isAlive }.looper

    private fun notificationText(): String {
        // Reads the newest notification. The title and the action labels are joined with
        // joinToString's default ", ", so a startsWith check covers the title and the first
        // action.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return n.extras.getString("android.title") + " | " + n.actions.joinToString { it.title }
    }

    @Test fun setAndStopBroadcastsDriveBothTestProviders() {
        val seen = TestProviders.locations
        // Coordinates travel as strings in broadcast extras, while the direct service intents
        // further down use doubles.
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "25.0330"); putExtra("lng", "121.5654") }
        assertEquals(1, deliverStartedServices())
        // Both the GPS and the network provider must receive the same fix.
        assertEquals(setOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER), seen.keys)
        assertTrue(seen.values.all { it.latitude == 25.0330 && it.longitude == 121.5654 })
        assertTrue(MockServiceState.running)
        // The desktop path stamps lastDesktopCommandAt; the licence test depends on this stamp.
        assertTrue(MockServiceState.lastDesktopCommandAt > 0)
        assertTrue(notificationText().startsWith("Jaltenix 模擬中 | 停止模擬"))

        // There is no deliverStartedServices call here: the assertions expect the stop to take
        // effect from the broadcast alone.
        broadcast("com.jaltenix.gpscontroller.STOP_LOCATION")
        assertFalse(MockServiceState.running)
        assertTrue(seen.isEmpty())
    }

    @Test fun broadcastsAreIgnoredWhenDesktopControlIsOffOrExtrasAreBad() {
        // commit() writes synchronously, so the flag is stored before the broadcast is handled.
        app.getSharedPreferences("jaltenix_ui", 0).edit().putBoolean("allow_desktop_control", false).commit()
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "25.0"); putExtra("lng", "121.5") }
        assertEquals(0, deliverStartedServices())
        app.getSharedPreferences("jaltenix_ui", 0).edit().putBoolean("allow_desktop_control", true).commit()
        // With control turned back on, a non-numeric lat and a missing lng must each be refused
        // without starting the service or stamping the desktop time.
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "north"); putExtra("lng", "121.5") }
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "25.0") }
        assertEquals(0, deliverStartedServices())
        assertEquals(0L, MockServiceState.lastDesktopCommandAt)
    }

    private fun startRoute(points: List<Pair<Double, Double>>, kmh: Double, loop: Boolean) {
        // Points reach the service as a JSON array string of {lat,lng} objects, alongside the
        // speed, loop and name extras.
        val arr = JSONArray(points.map { JSONObject().put("lat", it.first).put("lng", it.second) })
        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_START_ROUTE)
            .putExtra("route_points", arr.toString()).putExtra("route_speed_kmh", kmh).putExtra("route_loop", loop).putExtra("route_name", "R"))
        deliverStartedServices()
    }

    @Test fun routePlaysAtTheSpeedPausesResumesAndEnds() {
        // 0.001° of latitude ≈ 111 m; at 36 km/h (10 m/s) that is 12 dense points after the start
        startRoute(listOf(25.0 to 121.5, 25.001 to 121.5), 36.0, false)
        assertEquals(13, MockServiceState.routeTotal)
        assertEquals("R", MockServiceState.routeName)
        // With 13 points over about 111 m, each step is about 9.25 m. After 3.5 s of worker time
        // the test expects index 4, and the pause action in the notification while the route
        // plays.
        shadowOf(worker()).idleFor(Duration.ofMillis(3_500))
        assertEquals(4, MockServiceState.routeIndex)
        assertTrue(notificationText().contains("暫停"))

        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_PAUSE_ROUTE))
        deliverStartedServices()
        // Five paused seconds must leave the index where it was.
        shadowOf(worker()).idleFor(Duration.ofSeconds(5))
        assertEquals(4, MockServiceState.routeIndex)
        assertTrue(MockServiceState.routePaused)

        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_RESUME_ROUTE))
        // Resume and a speed change to 72 km/h (20 m/s) are queued together. The remaining 9
        // steps, about 83 m, take roughly 4 s, which fits inside the 6 s idled, so playback ends
        // on the last point.
        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_SET_ROUTE_SPEED).putExtra("route_speed_kmh", 72.0))
        deliverStartedServices()
        shadowOf(worker()).idleFor(Duration.ofSeconds(6))
        assertFalse(MockServiceState.routePlaying)
        assertEquals(13, MockServiceState.routeIndex)
        assertEquals(25.001, MockServiceState.lat, 1e-9)
    }

    @Test fun loopedRouteRestartsWhenClosedAndTurnsBackWhenOpen() {
        startRoute(listOf(25.0 to 121.5, 25.0002 to 121.5), 36.0, true)   // ends 22 m apart: closed
        // Ends 22 m apart count as closed. After 5 s at 10 m/s (about 50 m), the test expects
        // playback to have wrapped to a low index rather than finished.
        shadowOf(worker()).idleFor(Duration.ofSeconds(5))
        assertTrue(MockServiceState.routePlaying)
        assertTrue(MockServiceState.routeIndex in 1..3)
        startRoute(listOf(25.0 to 121.5, 25.001 to 121.5), 36.0, true)    // 111 m apart: back and forth
        // 15 s at 10 m/s is about 150 m, which is past the 111 m far end. An open loop must
        // therefore have turned back below 25.001.
        shadowOf(worker()).idleFor(Duration.ofSeconds(15))
        assertTrue(MockServiceState.routePlaying)
        assertTrue(MockServiceState.lat < 25.001)
    }

    @Test fun estimatedRouteSecondsAndBadRoutes() {
        // 0.008993° of longitude at the equator is about 1 km. At 5 km/h that takes 0.2 h, or 720
        // s, and the asserted range allows for rounding.
        val km = JSONArray().put(JSONObject().put("lat", 0.0).put("lng", 0.0)).put(JSONObject().put("lat", 0.0).put("lng", 0.008993))
        assertTrue(MockLocationService.estimateRouteSeconds(km, 5.0) in 718L..722L)
        // A single point, or entries that are not objects, give 0 seconds.
        assertEquals(0L, MockLocationService.estimateRouteSeconds(JSONArray().put(JSONObject().put("lat", 1.0).put("lng", 1.0)), 5.0))
        assertEquals(0L, MockLocationService.estimateRouteSeconds(JSONArray().put("x").put("y"), 5.0))
        // a one-point route leaves the simulation as it was
        startRoute(listOf(25.0 to 121.5), 5.0, false)
        assertFalse(MockServiceState.routePlaying)
    }

    @Test fun licenceWatchStopsAPhoneStartedSimulationButNotADesktopOne() {
        val prefs = app.getSharedPreferences("jaltenix_ui", 0)
        // phone_started with a current timestamp marks this simulation as begun from the phone.
        prefs.edit().putBoolean("phone_started", true).putLong("phone_started_at", System.currentTimeMillis()).commit()
        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_SET_LOCATION)
            .putExtra("lat", 25.0).putExtra("lng", 121.5))
        deliverStartedServices()
        // The test expects the licence check to run within 61 s of worker time. With no account
        // token, it must stop the simulation, clear phone_started and post the alert.
        shadowOf(worker()).idleFor(Duration.ofSeconds(61))
        // Idling the main looper as well lets anything the worker posted there run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MockServiceState.running)
        assertFalse(prefs.getBoolean("phone_started", true))
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString("android.title") == "授權失效，已停止模擬" }
        assertTrue(alert.extras.getString("android.text")!!.startsWith("已登出"))

        // a later desktop command hands the simulation to the desktop: left alone
        prefs.edit().putBoolean("phone_started", true).putLong("phone_started_at", 1L).commit()
        // This broadcast stamps lastDesktopCommandAt later than the phone_started_at of 1. The
        // test expects that to keep the licence check from stopping the simulation.
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "25.0"); putExtra("lng", "121.5") }
        deliverStartedServices()
        shadowOf(worker()).idleFor(Duration.ofSeconds(61))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MockServiceState.running)
    }

    @Test fun notificationButtonsFireTheServiceAndJoystickActions() {
        startRoute(listOf(25.0 to 121.5, 25.001 to 121.5), 36.0, false)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Maps each action title to the Intent wrapped in its PendingIntent.
        val byTitle = n.actions.associate { it.title.toString() to shadowOf(it.actionIntent).savedIntent }
        assertEquals(MockLocationService.ACTION_STOP_LOCATION, byTitle["停止模擬"]!!.action)
        assertEquals(MockLocationService.ACTION_PAUSE_ROUTE, byTitle["暫停"]!!.action)
        assertEquals("toggle", byTitle["懸浮搖桿"]!!.action)
        // Feeding the stop button's intent straight to the running service must end the
        // simulation.
        service!!.withIntent(byTitle["停止模擬"]!!).startCommand(0, 9)
        assertFalse(MockServiceState.running)
    }

    @Test fun floatingJoystickTogglesWalksAlongTheDragAndStopsAutoWalk() {
        // The overlay permission is granted so the joystick's window can be added.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        broadcast("com.jaltenix.gpscontroller.SET_LOCATION") { putExtra("lat", "25.0"); putExtra("lng", "121.5") }
        deliverStartedServices()
        val toggle = Intent(app, com.jaltenix.gpscontroller.ui.FloatingJoystickService::class.java).setAction("toggle")
        val joy = Robolectric.buildService(com.jaltenix.gpscontroller.ui.FloatingJoystickService::class.java, toggle).create()
        joy.startCommand(0, 1)
        assertTrue(com.jaltenix.gpscontroller.ui.FloatingJoystickService.showing)
        // Delivering the queued MockLocationService starts lets its notification show the
        // hide-joystick label as its last action.
        deliverStartedServices()
        assertTrue(notificationText().endsWith("收起搖桿"))

        val wm = app.getSystemService(android.view.WindowManager::class.java)
        // The joystick panel is the last view added to the window manager. Its children are the
        // pad (0), the auto-walk button (1) and the speed button (2).
        val panel = (shadowOf(wm) as org.robolectric.shadows.ShadowWindowManagerImpl).views.last() as android.widget.LinearLayout
        // A 300×300 layout puts the pad's centre at (150,150).
        val pad = panel.getChildAt(0).apply { layout(0, 0, 300, 300) }
        fun touch(action: Int, x: Float, y: Float) = pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        com.jaltenix.gpscontroller.ui.Steps.setAutoWalk(app, true)
        touch(android.view.MotionEvent.ACTION_DOWN, 150f, 20f)          // straight up: north
        shadowOf(Looper.getMainLooper()).idle()
        touch(android.view.MotionEvent.ACTION_UP, 150f, 20f)
        deliverStartedServices()
        // The touch at (150,20) is 130 px straight above the centre, so only latitude grows and
        // longitude stays at 121.5.
        assertTrue(MockServiceState.lat > 25.0)
        assertEquals(121.5, MockServiceState.lng, 1e-9)
        assertTrue(com.jaltenix.gpscontroller.ui.Steps.takePendingSteps() > 0)   // the walk is credited as steps

        val afterDrag = MockServiceState.lat
        (panel.getChildAt(1) as android.widget.Button).performClick()   // auto-walk on
        // Auto-walk runs on the main looper clock, so after 3 s the latitude must have grown past
        // the dragged position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); deliverStartedServices()
        val walked = MockServiceState.lat
        assertTrue(walked > afterDrag)
        com.jaltenix.gpscontroller.ui.FloatingJoystickService.stopAutoWalk()
        // After stopAutoWalk, another 3 s must not move the position at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); deliverStartedServices()
        assertEquals(walked, MockServiceState.lat, 0.0)
        val speed = panel.getChildAt(2) as android.widget.Button           // steps through the Speed presets
        assertEquals("步行 5 km/h", speed.text); speed.performClick()
        assertEquals("跑步 10 km/h", speed.text); assertEquals(10.0, com.jaltenix.gpscontroller.ui.AppState.speedKmh(app), 0.0)

        // A second toggle hides the panel, and the notification's last action goes back to the
        // show-joystick label.
        joy.startCommand(0, 2)
        assertFalse(com.jaltenix.gpscontroller.ui.FloatingJoystickService.showing)
        deliverStartedServices()
        assertTrue(notificationText().endsWith("懸浮搖桿"))
        joy.destroy()
    }

    // ---- HTTP API on 127.0.0.1:8765 ----

    private val token = "0123456789abcdef0123456789abcdef"

    /**
     * Sends a request to the fixed local port with the loopback Host, the desktop marker header
     * and the token by default. Each guard can be dropped or altered per call, and the status code
     * is returned together with the connection so the body can be read.
     */
    private fun call(path: String, method: String = "GET", body: String? = null, host: String? = "127.0.0.1:8765",
                     desktop: Boolean = true, tok: String? = token): Pair<Int, HttpURLConnection> {
        val c = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (host != null) c.setRequestProperty("Host", host)
        if (desktop) c.setRequestProperty("X-Jaltenix-Desktop", "1")
        if (tok != null) c.setRequestProperty("X-Jaltenix-Token", tok)
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.responseCode to c
    }

    /**
     * HttpURLConnection throws from inputStream for status codes of 400 and above, so error bodies
     * are read from errorStream instead.
     */
    private fun HttpURLConnection.json() = JSONObject(((if (responseCode >= 400) errorStream else inputStream)).bufferedReader().readText())

    @Test fun httpApiChecksHostHeaderAndTokenThenServesStatusAndSync() {
        MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_SET_LOCATION)
            .putExtra("lat", 25.5).putExtra("lng", 121.25))
        deliverStartedServices()

        // The health endpoint answers without a token and sends no-store caching.
        val (hc, health) = call("/api/health", tok = null)
        assertEquals(200, hc)
        assertEquals("no-store", health.getHeaderField("Cache-Control"))
        assertEquals("1.0.5", health.json().getString("version"))
        assertEquals(401, call("/api/status").first)                       // no token stored yet
        app.getSharedPreferences("jaltenix_ui", 0).edit().putString("desktop_token", token).commit()
        // A token one character short is refused the same way as a missing one.
        assertEquals(401, call("/api/status", tok = token.dropLast(1)).first)
        assertEquals(401, call("/api/status", tok = null).first)
        // With a valid token, a non-loopback Host or a missing desktop header gives 403 rather
        // than 401.
        assertEquals(403, call("/api/status", host = "evil.example").first)
        assertEquals(403, call("/api/status", desktop = false).first)
        // Unknown paths both inside and outside /api give 404.
        assertEquals(404, call("/api/nothing").first)
        assertEquals(404, call("/other").first)

        val status = call("/api/status").second.json()
        assertTrue(status.getBoolean("running"))
        assertEquals(25.5, status.getDouble("lat"), 0.0)

        val push = JSONObject().put("license", "paid").put("coords", JSONArray().put(
            JSONObject().put("id", "c1").put("name", "A").put("point", JSONObject().put("lat", 1.0).put("lng", 2.0))))
        // Replace answers with the number of coords it stored.
        val (rc, replace) = call("/api/sync/replace", "POST", push.toString())
        assertEquals(200, rc)
        assertEquals(1, replace.json().getInt("coords"))
        val local = call("/api/sync/local").second.json()
        assertEquals("c1", local.getJSONArray("coords").getJSONObject(0).getString("id"))
        // The pushed license field is not kept in the local snapshot, and lastSyncHost records
        // that the data came from a push.
        assertFalse(local.has("license"))
        assertEquals("desktop-push", local.getString("lastSyncHost"))
        // A JSON array body, instead of an object, is a 400.
        assertEquals(400, call("/api/sync/replace", "POST", "[1,2]").first)
    }

    @Test fun httpApiHandsDeviceInfoAndTrialTokensToAccount() {
        System.setProperty("jaltenix.api.base", "http://127.0.0.1:9")   // the licence server can't be reached
        try {
            app.getSharedPreferences("jaltenix_ui", 0).edit().putString("desktop_token", token).commit()
            // Starts the service without setting a location; the HTTP calls below rely on it
            // running.
            MockLocationService.start(app, Intent(app, MockLocationService::class.java).setAction(MockLocationService.ACTION_BOOT))
            deliverStartedServices()
            val info = call("/api/device-info").second.json()
            assertTrue(info.getBoolean("ok"))
            assertFalse(info.getBoolean("logged_in"))
            assertEquals("logged_out", info.getString("status"))
            // A device-token body without a device_token field is a 400.
            assertEquals(400, call("/api/device-token", "POST", "{}").first)
            val r = call("/api/device-token", "POST", JSONObject().put("device_token", "t-1").toString()).second.json()
            // With the server unreachable, the token is held as pending, and the device then
            // reports needs_network instead of logged_out.
            assertEquals("pending", r.getString("status"))
            assertEquals("needs_network", call("/api/device-info").second.json().getString("status"))
        } finally { System.clearProperty("jaltenix.api.base") }
    }

    @Test fun loopbackHostRules() {
        for (ok in listOf(null, "", "localhost", "LocalHost:8765", "127.0.0.1:8765", "[::1]:8765", "[::1]"))
            assertTrue(ok.toString(), LocalHttpServer.isLoopbackHost(ok))
        for (bad in listOf("::1", "example.com", "127.0.0.2", "[::1", "localhost.example:80"))
            assertFalse(bad, LocalHttpServer.isLoopbackHost(bad))
    }
}
