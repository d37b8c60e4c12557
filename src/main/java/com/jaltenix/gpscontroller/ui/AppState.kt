/*
 * Keeps the app's UI settings and the mock-location controller together: each setting is Compose
 * state that is written through to the "jaltenix_ui" SharedPreferences, and location commands become
 * action intents sent to MockLocationService. Teleport, nudge and route playback first pass
 * through guarded, which checks the account status; they then send an intent and update simulating
 * and route at once. refreshFromService later replaces those values with what MockServiceState
 * reports. A persisted phoneStarted flag marks a session that began on the phone, and only such
 * sessions are stopped by account enforcement or replaced by newer desktop commands. Saved routes
 * and places are parsed from CompanionStore's JSON snapshot on every call.
 */
package com.jaltenix.gpscontroller.ui

import android.app.AppOpsManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jaltenix.gpscontroller.CompanionStore
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import com.jaltenix.gpscontroller.ui.theme.Appearance
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** UI/controller state. Persisted values live in SharedPreferences; Compose state mirrors them
 *  so the UI recomposes on change. */
class AppState(internal val context: Context) {
    /**
     * The companion speedKmh(Context) opens the same preferences name, so the two must stay in
     * sync.
     */
    private val prefs = context.getSharedPreferences("jaltenix_ui", Context.MODE_PRIVATE)
    private val store = CompanionStore(context)

    /**
     * valueOf throws for a stored name that no longer matches an enum constant, and runCatching
     * then falls back to the default instead of crashing during construction.
     */
    var style by mutableStateOf(runCatching {
        ThemeStyle.valueOf(prefs.getString("style", ThemeStyle.CARTOON.name)!!)
    }.getOrDefault(ThemeStyle.CARTOON)); private set
    var appearance by mutableStateOf(runCatching {
        Appearance.valueOf(prefs.getString("appearance", Appearance.SYSTEM.name)!!)
    }.getOrDefault(Appearance.SYSTEM)); private set
    var speed by mutableStateOf(runCatching {
        Speed.valueOf(prefs.getString("speed", Speed.WALK.name)!!)
    }.getOrDefault(Speed.WALK)); private set
    // Custom km/h for nudges + routes, used when `speed == CUSTOM`.
    var customKmh by mutableStateOf(prefs.getFloat("custom_kmh", 8f).toDouble()); private set
    var allowDesktop by mutableStateOf(prefs.getBoolean("allow_desktop_control", true)); private set
    var mascot by mutableStateOf(runCatching {
        MascotFace.valueOf(prefs.getString("mascot", MascotFace.CLASSIC.name)!!)
    }.getOrDefault(MascotFace.CLASSIC)); private set
    /**
     * Index 1 of TEXT_SCALES gives 1.15f as the default; reloadPrefs uses the same default.
     */
    var textScale by mutableStateOf(prefs.getFloat("text_scale", TEXT_SCALES[1].second)); private set
    /**
     * Index 1 of MASCOT_SIZES gives a default of 36 dp.
     */
    var mapMascotDp by mutableStateOf(prefs.getFloat("map_mascot_dp", MASCOT_SIZES[1].second)); private set
    var outfit by mutableStateOf(runCatching {
        Outfit.valueOf(prefs.getString("outfit", Outfit.NONE.name)!!)
    }.getOrDefault(Outfit.NONE)); private set
    /**
     * This is set by startRoute and cleared by stop. Unlike route, refreshFromService never
     * rewrites it.
     */
    var activeRoute by mutableStateOf<SavedRoute?>(null); private set
    var route by mutableStateOf<RoutePlayback?>(null); private set

    // True while the running service reports a failed mock push.
    var mockFailed by mutableStateOf(false); private set

    // Live simulated position (null = not running), seeded from the service's static state.
    var simulating by mutableStateOf<Pair<Double, Double>?>(
        if (MockServiceState.running) MockServiceState.lat to MockServiceState.lng else null
    ); private set

    /**
     * Each chooser updates the Compose state first, then persists with apply(), which writes
     * asynchronously. The UI recomposes without waiting for the disk write.
     */
    fun chooseStyle(v: ThemeStyle) { style = v; prefs.edit().putString("style", v.name).apply() }
    fun chooseAppearance(v: Appearance) { appearance = v; prefs.edit().putString("appearance", v.name).apply() }
    /**
     * When a route is playing, the new speed is pushed to the service straight away.
     */
    fun chooseSpeed(v: Speed) {
        speed = v; prefs.edit().putString("speed", v.name).apply()
        syncRouteSpeed()
    }
    fun chooseCustomKmh(v: Double) {
        // The value is clamped before both state and storage: 500 becomes 300.0 and 0.5 becomes
        // 1.0.
        customKmh = v.coerceIn(MIN_KMH, MAX_KMH)
        prefs.edit().putFloat("custom_kmh", customKmh.toFloat()).apply()
        syncRouteSpeed()
    }

    // A playing route picks up the new speed immediately.
    private fun syncRouteSpeed() {
        // This sends speedKmh, not customKmh. If customKmh changes while a preset speed is
        // selected, the preset's kmh is resent unchanged.
        if (route != null) send("com.jaltenix.gpscontroller.SERVICE_SET_ROUTE_SPEED") { putExtra("route_speed_kmh", speedKmh) }
    }

    fun chooseMapMascot(v: Float) { mapMascotDp = v; prefs.edit().putFloat("map_mascot_dp", v).apply() }
    fun chooseTextScale(v: Float) { textScale = v; prefs.edit().putFloat("text_scale", v).apply() }
    fun chooseOutfit(v: Outfit) { outfit = v; prefs.edit().putString("outfit", v.name).apply() }

    /** The current seasonal event, if the outfit doesn't match it and it wasn't asked about this year. */
    fun seasonToAsk(today: LocalDate = LocalDate.now()): Season? {
        val season = Season.currentEvent(today)
        // The preference key includes the season name and the year. Marking a season as asked
        // therefore lasts only until the calendar year changes.
        return if (season != null && outfit.season != season &&
            !prefs.getBoolean("season_asked_${season.name}_${today.year}", false)) season else null
    }

    fun markSeasonAsked(s: Season, today: LocalDate = LocalDate.now()) {
        prefs.edit().putBoolean("season_asked_${s.name}_${today.year}", true).apply()
    }

    fun chooseMascot(v: MascotFace) { mascot = v; prefs.edit().putString("mascot", v.name).apply() }
    fun chooseAllowDesktop(v: Boolean) { allowDesktop = v; prefs.edit().putBoolean("allow_desktop_control", v).apply() }

    /** Current account status. */
    var account by mutableStateOf(Account.status(context)); private set

    /**
     * This is a public var, so the UI can clear it to dismiss the gate. guarded's deferred path
     * only fills it when it is still null.
     */
    var gate by mutableStateOf<Gate?>(null)

    fun refreshAccount() { account = Account.status(context) }

    /**
     * A heartbeat runs only while logged in. The status is then re-read and enforced, and the
     * result is true only for Active.
     */
    suspend fun checkAccount(): Boolean {
        if (Account.loggedIn(context)) Account.heartbeat(context)
        refreshAccount(); enforceAccount()
        return account is Account.Status.Active
    }

    suspend fun accountTick(resumed: Boolean = false) {
        // A check is due when the heartbeat interval has passed, or on resume when at least 60_000
        // ms (one minute) has elapsed since the last attempt.
        val due = Account.heartbeatDue() ||
            (resumed && Account.sinceLastAttemptMs() >= 60_000L)
        // When no network check is due, the cached status is still refreshed and enforced.
        if (Account.loggedIn(context) && due) checkAccount() else {
            refreshAccount(); enforceAccount()
        }
    }

    /**
     * Only a running, phone-started session is stopped. Sessions driven from the desktop are left
     * alone even when the account no longer allows use.
     */
    private fun enforceAccount() {
        if (phoneStarted && simulating != null) {
            val reason = Account.stopReason(context)
            if (reason != null) {
                stop()
                MockLocationService.notifyLicenseStopped(context, reason)
                gate = gateFor(account)
            }
        }
    }

    /**
     * Every status other than Locked and LoggedOut maps to NETWORK, including NeedsNetwork.
     */
    private fun gateFor(status: Account.Status) = when (status) {
        is Account.Status.Locked -> Gate.LOCKED
        Account.Status.LoggedOut -> Gate.LOGIN
        else -> Gate.NETWORK
    }

    /**
     * Returns true only when go ran synchronously because the account is Active. For NeedsNetwork
     * it returns false, but go may still run later on the main scope once checkAccount succeeds.
     */
    private fun guarded(go: () -> Unit): Boolean {
        refreshAccount()
        when (val current = account) {
            is Account.Status.Active -> { go(); return true }
            Account.Status.LoggedOut -> gate = Gate.LOGIN
            is Account.Status.Locked -> gate = Gate.LOCKED
            Account.Status.NeedsNetwork -> scope.launch {
                if (checkAccount()) go()
                else if (gate == null) gate = gateFor(account)
            }
        }
        return false
    }

    /**
     * A running phone session is stopped first, so its last position is saved and phoneStarted is
     * cleared before the account is dropped.
     */
    suspend fun logout() {
        if (phoneStarted && simulating != null) stop()
        Account.logout(context)
        refreshAccount()
    }

    /**
     * MainScope runs on the main dispatcher. The deferred go() calls and the state writes in
     * guarded therefore happen on the UI thread.
     */
    private val scope = kotlinx.coroutines.MainScope()

    var libraryVersion by mutableStateOf(0); private set

    /**
     * This counter only increments. Composables that read libraryVersion recompose, and can
     * re-query routes and places, after the library changes.
     */
    fun libraryChanged() { libraryVersion++ }

    /** Stores a special spot's doable state and lets the library views redraw. */
    fun updateDoable(name: String, state: Int) { Meta.save(context, name, state); libraryChanged() }

    /** Update waiting to be shown, seeded from Updater.restorable(). */
    private var pendingUpdateState by mutableStateOf(Updater.restorable())
    var pendingUpdate: Updater.Update?
        get() = pendingUpdateState ?: Updater.reshow
        set(value) {
            pendingUpdateState = value
            // Clearing also clears Updater.reshow; otherwise the getter would bring back an update
            // the user had just dismissed.
            if (value == null) Updater.reshow = null
        }
    var openWarehouse by mutableStateOf(false)
    var pendingRoute by mutableStateOf<SavedRoute?>(null)
    var pendingGpx by mutableStateOf<android.net.Uri?>(null)

    /** One-shot map command (lat, lng, zoom) for the map screen. */
    var mapCamera: Triple<Double, Double, Double>? = null
    /** One-shot (name, address) for the map screen. */
    var mapPlace: Pair<String, String>? = null

    /** Position the simulation stopped at, if the stop was within the last 24 hours. */
    fun lastStopped(): Triple<Double, Double, Long>? {
        // A value of 0 means no stop has been recorded. 24 * 60 * 60_000 = 86,400,000 ms, which is
        // one day.
        val at = prefs.getLong("last_stop_at", 0L)
        if (at == 0L || System.currentTimeMillis() - at > 24 * 60 * 60_000L) return null
        // stop stores the coordinates with toRawBits, so longBitsToDouble restores the exact
        // doubles.
        return Triple(
            java.lang.Double.longBitsToDouble(prefs.getLong("last_stop_lat_bits", 0L)),
            java.lang.Double.longBitsToDouble(prefs.getLong("last_stop_lng_bits", 0L)),
            at,
        )
    }
    /** Re-read the persisted settings into state. */
    fun reloadPrefs() {
        // Each field is reread with the same defaults and enum fallbacks as the initializers.
        // Values changed elsewhere in the preferences then reach Compose.
        textScale = prefs.getFloat("text_scale", TEXT_SCALES[1].second)
        mapMascotDp = prefs.getFloat("map_mascot_dp", MASCOT_SIZES[1].second)
        style = runCatching { ThemeStyle.valueOf(prefs.getString("style", ThemeStyle.CARTOON.name)!!) }
            .getOrDefault(ThemeStyle.CARTOON)
        appearance = runCatching { Appearance.valueOf(prefs.getString("appearance", Appearance.SYSTEM.name)!!) }
            .getOrDefault(Appearance.SYSTEM)
        speed = runCatching { Speed.valueOf(prefs.getString("speed", Speed.WALK.name)!!) }
            .getOrDefault(Speed.WALK)
        customKmh = prefs.getFloat("custom_kmh", 8f).toDouble()
        allowDesktop = prefs.getBoolean("allow_desktop_control", true)
        mascot = runCatching { MascotFace.valueOf(prefs.getString("mascot", MascotFace.CLASSIC.name)!!) }
            .getOrDefault(MascotFace.CLASSIC)
        outfit = runCatching { Outfit.valueOf(prefs.getString("outfit", Outfit.NONE.name)!!) }
            .getOrDefault(Outfit.NONE)
    }

    /** Saved routes with at least two valid points, newest first, favourites on top. */
    fun routes(): List<SavedRoute> = store.readSnapshot().optJSONArray("routes")
        .let { arr -> (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr!!.optJSONObject(i)?.takeUnless { it.optBoolean("deleted", false) }?.let { o ->
                val ptsArr = o.optJSONArray("points") ?: return@let null
                // optDouble returns NaN for a missing or non-numeric lat or lng, and the filter
                // below drops those points.
                val pts = (0 until ptsArr.length()).mapNotNull { j ->
                    ptsArr.optJSONObject(j)?.let { it.optDouble("lat") to it.optDouble("lng") }
                }.filter { !it.first.isNaN() && !it.second.isNaN() }
                // A route left with fewer than two valid points is skipped entirely.
                if (pts.size < 2) null
                else SavedRoute(o.optString("id"), o.optString("name", "未命名路線"), o.optString("category", ""),
                    pts, o.optBoolean("isFavorite"))
            }
        } }.reversed().sortedByDescending { it.favorite }

    /**
     * The points are serialised as an array of {lat, lng} objects, the same layout routes() parses
     * back.
     */
    fun addRoute(name: String, points: List<Pair<Double, Double>>): SavedRoute {
        val arr = org.json.JSONArray(); points.forEach { (la, ln) ->
            arr.put(org.json.JSONObject().put("lat", la).put("lng", ln))
        }
        // The id that store.addRoute returns becomes the route's id. The category is empty and the
        // favourite flag is left at SavedRoute's default.
        return SavedRoute(store.addRoute(name, "", arr)!!, name, "", points)
    }

    /** Starts route playback in the service once the account allows it. */
    fun startRoute(r: SavedRoute, loop: Boolean): Boolean {
        // The conversion happens once, before the account check. A deferred run in the
        // NeedsNetwork case therefore plays this same route.
        val routeToPlay = Gpx.forPlayback(r)
        return guarded {
        val pts = routeToPlay.points
        val arr = org.json.JSONArray().apply { pts.forEach { (la, ln) ->
            put(org.json.JSONObject().put("lat", la).put("lng", ln))
        } }
        send("com.jaltenix.gpscontroller.SERVICE_START_ROUTE") {
            putExtra("route_points", arr.toString()); putExtra("route_speed_kmh", speedKmh)
            putExtra("route_loop", loop); putExtra("route_name", routeToPlay.name)
            // This extra tells the service that the phone started the route.
            putExtra("route_phone_started", true)
        }
        // These are provisional values: the first point, index 0 of 1, unpaused.
        // refreshFromService overwrites them with the service's real progress.
        simulating = pts.first(); route = RoutePlayback(routeToPlay.name, 0, 1, false, loop); activeRoute = routeToPlay
        markPhoneStarted()
        }
    }

    /**
     * Pause and resume skip the account check and do not touch local state; the next
     * refreshFromService reflects the change.
     */
    fun pauseRoute() = send("com.jaltenix.gpscontroller.SERVICE_PAUSE_ROUTE")
    fun resumeRoute() = send("com.jaltenix.gpscontroller.SERVICE_RESUME_ROUTE")

    private fun move(lat: Double, lng: Double) {
        send("com.jaltenix.gpscontroller.SERVICE_MOVE") { putExtra("lat", lat); putExtra("lng", lng) }
        // A manual step ends local route display, because route is set to null.
        simulating = lat to lng; route = null
    }

    private fun doTeleport(lat: Double, lng: Double) {
        // Unlike move, this leaves route untouched.
        send("com.jaltenix.gpscontroller.SERVICE_SET_LOCATION") { putExtra("lat", lat); putExtra("lng", lng) }; simulating = lat to lng
    }

    /**
     * Every read and write goes to preferences, so the flag survives a process restart.
     */
    private var phoneStarted: Boolean
        get() = prefs.getBoolean("phone_started", false)
        set(value) { prefs.edit().putBoolean("phone_started", value).apply() }

    private fun markPhoneStarted() {
        phoneStarted = true
        // This timestamp is compared with MockServiceState.lastDesktopCommandAt in
        // refreshFromService.
        prefs.edit().putLong("phone_started_at", System.currentTimeMillis()).apply()
    }

    // Mirror the service's live state into Compose.
    fun refreshFromService() {
        // Every field depends on MockServiceState.running, so a stopped service clears the
        // position, the route and the failure flag together.
        simulating = if (MockServiceState.running) MockServiceState.lat to MockServiceState.lng else null
        route = if (MockServiceState.running && MockServiceState.routePlaying)
            RoutePlayback(MockServiceState.routeName, MockServiceState.routeIndex,
                MockServiceState.routeTotal, MockServiceState.routePaused, MockServiceState.routeLoop) else null
        mockFailed = MockServiceState.running && MockServiceState.mockFailed
        // A desktop command newer than the phone's own start ends the phone-started session.
        if (phoneStarted && MockServiceState.lastDesktopCommandAt > prefs.getLong("phone_started_at", 0L))
            phoneStarted = false
    }

    /** Send the boot action to the service. */
    fun bootService() = send("com.jaltenix.gpscontroller.SERVICE_BOOT")

    /**
     * Setup is needed only while it has not been marked done and the app is either not the
     * selected mock-location app or lacks location permission.
     */
    fun needsSetup(): Boolean = !prefs.getBoolean("setup_done", false) && (!isMockApp() || !hasLocationPermission())
    fun markSetupDone() { prefs.edit().putBoolean("setup_done", true).apply() }

    /**
     * Inside an existing phone session the account check is skipped. Otherwise the teleport is
     * guarded and then claims the session with markPhoneStarted.
     */
    fun teleport(lat: Double, lng: Double): Boolean =
        if (simulating != null && phoneStarted) { doTeleport(lat, lng); true } else guarded { doTeleport(lat, lng); markPhoneStarted() }
    fun stop() {
        // The position is saved before simulating is cleared, which gives lastStopped something to
        // return.
        simulating?.let { (la, ln) -> prefs.edit()
            .putLong("last_stop_lat_bits", la.toRawBits()).putLong("last_stop_lng_bits", ln.toRawBits())
            .putLong("last_stop_at", System.currentTimeMillis()).apply() }
        phoneStarted = false; route = null; activeRoute = null; send("com.jaltenix.gpscontroller.SERVICE_STOP_LOCATION"); simulating = null
    }
    /** Step `dtSec` seconds along `bearingDeg` at `speedKmh`; returns the new fix, or null if idle or refused. */
    fun nudge(bearingDeg: Double, dtSec: Double): Pair<Double, Double>? {
        // Nothing moves while no simulation is running.
        val (la, ln) = simulating ?: return null
        // Example: at 8 km/h and dtSec 1, metres = 8 * 1000 / 3600 ≈ 2.22.
        val metres = speedKmh * 1000.0 / 3600.0 * dtSec
        val rad = Math.toRadians(bearingDeg)
        // Metres to degrees: 111320 m per degree of latitude, scaled by cos(lat) for longitude.
        val next = (la + Math.cos(rad) * metres / 111320.0) to
            (ln + Math.sin(rad) * metres / (Math.cos(Math.toRadians(la)) * 111320.0))
        // A phone session moves freely and clears route. Otherwise the step becomes a guarded
        // teleport, and a refused one moves nothing and credits nothing.
        if (phoneStarted) move(next.first, next.second) else if (!teleport(next.first, next.second)) return null
        // Credit the walked distance.
        Steps.addWalkMeters(context, metres)
        return next
    }

    /**
     * Example: with speed CUSTOM and customKmh 12.5 this is 12.5; for any other speed it is that
     * enum's kmh.
     */
    val speedKmh: Double get() = if (speed == Speed.CUSTOM) customKmh else speed.kmh

    private fun send(action: String, extras: android.content.Intent.() -> Unit = {}) {
        val intent = android.content.Intent(context, MockLocationService::class.java).setAction(action)
        // The extras lambda runs with the intent as its receiver, so callers can use putExtra
        // directly.
        intent.extras()
        MockLocationService.start(context, intent)
    }

    /** True if the process holds a fine or coarse location grant. */
    fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    // Asks the user for location permission; null when nothing is registered to ask.
    var requestLocationPermission: (suspend () -> Boolean)? = null
    /** Already-granted stays true; otherwise ask through requestLocationPermission. */
    suspend fun awaitLocationPermission(): Boolean {
        if (hasLocationPermission()) return true
        // Returns false when no requester is registered.
        return requestLocationPermission?.invoke() ?: false
    }

    /** Newest last-known fix from the gps, network and passive providers. Mock fixes are skipped
     *  while no simulation is running. */
    fun realLocation(): Pair<Double, Double>? {
        if (!hasLocationPermission()) return null
        // getLastKnownLocation may throw, and runCatching turns that into null. The filter keeps
        // mock fixes on API 31+ only while simulating is non-null; isMock is not checked below
        // that level.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .flatMap { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull()?.let { listOf(it) }.orEmpty() }
            .filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !it.isMock || simulating != null }
            .maxByOrNull { it.time }
            ?.let { it.latitude to it.longitude }
    }

    /** Last-known real fix, else a fresh non-mock fix from the first enabled provider within
     *  `timeoutMs` (API 30+). */
    suspend fun currentRealLocation(timeoutMs: Long = 10_000L): Pair<Double, Double>? {
        realLocation()?.let { return it }
        // getCurrentLocation with an executor needs API 30 (R), so older devices get only the
        // last-known result.
        if (!hasLocationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The first enabled provider in fused, gps, network order is used. Nothing falls back to
        // the next provider if that request yields no fix.
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        // On timeout the coroutine is cancelled. invokeOnCancellation then cancels the signal,
        // which ends the pending location request, and the function returns null.
        return kotlinx.coroutines.withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val cancel = CancellationSignal()
                cont.invokeOnCancellation { cancel.cancel() }
                try {
                    lm.getCurrentLocation(provider, cancel, context.mainExecutor) { location ->
                        if (cont.isActive) cont.resume(location?.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !it.isMock }?.let { it.latitude to it.longitude })
                    }
                } catch (_: Throwable) {
                    // A request that throws resumes with null instead of propagating the error.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /**
     * Places come from the "coords" array; entries marked deleted or without a "point" object are
     * skipped. The order follows routes(): stored order reversed, then a stable sort that puts
     * favourites first.
     */
    fun places(): List<Place> = store.readSnapshot().optJSONArray("coords")
        .let { arr -> (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr!!.optJSONObject(i)?.takeUnless { it.optBoolean("deleted", false) }?.let { o ->
                val p = o.optJSONObject("point") ?: return@let null
                Place(o.optString("id"), o.optString("name", "未命名"), o.optString("category", ""),
                    p.optDouble("lat"), p.optDouble("lng"), o.optBoolean("isFavorite"))
            }
        } }.reversed().sortedByDescending { it.favorite }
    /**
     * Blank categories are left out, and distinct keeps first-seen order, so categories from
     * favourites come first.
     */
    fun categories(): List<String> = places().map { it.category }.filter { it.isNotBlank() }.distinct()
    fun addPlace(name: String, lat: Double, lng: Double, category: String = "") { store.addCoord(name, category, lat, lng) }

    fun lastSyncAt(): Long = store.lastSyncedAt()

    /**
     * The setting reads 1 when developer options are on. An unset value defaults to 0, which gives
     * false.
     */
    fun developerOptionsOn(): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    /** True when ADB debugging is enabled. */
    fun usbDebuggingOn(): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    /**
     * This checks the mock-location app-op for this package, which is allowed only when the app is
     * selected as the mock location app. Any exception yields false.
     */
    fun isMockApp(): Boolean = runCatching {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // unsafeCheckOpNoThrow is the API 29+ form; older releases use the deprecated
            // checkOpNoThrow.
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.packageName)
        else @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.packageName)
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    enum class Gate { LOGIN, NETWORK, LOCKED }
    companion object {
        /**
         * These bounds clamp customKmh in chooseCustomKmh and in the companion speedKmh.
         */
        const val MAX_KMH = 300.0
        const val MIN_KMH = 1.0
        /**
         * Each pair links a label to a text scale factor; AppState uses index 1 as the default.
         */
        val TEXT_SCALES = listOf("小" to 1.0f, "標準" to 1.15f, "大" to 1.3f, "特大" to 1.45f)
        val MASCOT_SIZES = listOf("小" to 28f, "中" to 36f, "大" to 46f)

        /** Saved nudge/route speed, read without an AppState instance. */
        fun speedKmh(c: Context): Double {
            val p = c.getSharedPreferences("jaltenix_ui", Context.MODE_PRIVATE)
            val speed = runCatching { Speed.valueOf(p.getString("speed", Speed.WALK.name)!!) }
                .getOrDefault(Speed.WALK)
            return if (speed == Speed.CUSTOM)
                p.getFloat("custom_kmh", 8f).toDouble().coerceIn(MIN_KMH, MAX_KMH)
            else speed.kmh
        }

        /** Step cadence for a given speed. */
        fun cadenceFor(kmh: Double): Int = when {
            // The thresholds are inclusive: 5 gives 100, 8 gives 140 and 12 gives 160.
            kmh <= 5 -> 100
            kmh <= 10 -> 140
            else -> 160
        }
    }
}

/*
 * Looks up places and addresses through the public Nominatim service and reads coordinates out of
 * free text. searchPlaces and reverseGeocode call getJson on the IO dispatcher and turn any
 * network or JSON failure into an empty list or null. distanceMeters gives the great-circle
 * distance between two points. parseCoordinate pulls a (latitude, longitude) pair from pasted text
 * and swaps the order when only the swapped order fits the valid ranges.
 */
// ---- web: Nominatim (OSM), no key ----

private const val UA = "Geo-Helper/1.0 (+https://geo-helper.example)"

/** The place-search service; the system property jaltenix.geocoder.base points it elsewhere (a local server). */
private val NOMINATIM get() = System.getProperty("jaltenix.geocoder.base") ?: "https://nominatim.openstreetmap.org"

/**
 * Sends a fixed user agent and language preference, and waits at most 6 s to connect and 8 s to
 * read. An HTTP error status makes inputStream throw, and the callers catch that.
 */
private fun getJson(url: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept-Language", "zh-TW,zh,en")
    c.connectTimeout = 6000; c.readTimeout = 8000
    return c.inputStream.bufferedReader().use { it.readText() }
}

suspend fun searchPlaces(q: String): List<SearchHit> = withContext(Dispatchers.IO) {
    runCatching {
        val url = "$NOMINATIM/search?format=jsonv2&limit=6&q=" +
            URLEncoder.encode(q, "UTF-8")
        val arr = JSONArray(getJson(url))
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val label = o.optString("display_name")
                val name = o.optString("name").ifBlank { label.substringBefore(",") }
                add(SearchHit(name, label, o.optString("lat").toDouble(), o.optString("lon").toDouble()))
            }
        }
    }.getOrDefault(emptyList())
}

suspend fun reverseGeocode(lat: Double, lng: Double): Pair<String, String>? = withContext(Dispatchers.IO) {
    runCatching {
        val o = JSONObject(getJson(reverseGeocodeUrl(lat, lng)))
        val a = o.optJSONObject("address") ?: JSONObject()
        // The main label falls back from name, to road, to the first comma-separated part of
        // display_name.
        val main = o.optString("name").ifBlank { a.optString("road").ifBlank { o.optString("display_name").substringBefore(",") } }
        val sub = listOf("suburb", "city_district", "town", "city", "county")
            .map { a.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        main to sub
    }.getOrNull()
}

/**
 * Coordinates are rounded to three decimals with Locale.US so the separator is a dot: 25.03396
 * becomes 25.034.
 */
fun reverseGeocodeUrl(lat: Double, lng: Double): String =
    "$NOMINATIM/reverse?format=jsonv2&zoom=17&lat=" +
        "%.3f&lon=%.3f".format(Locale.US, lat, lng)

/** Haversine distance between two points (metres). */
fun distanceMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    // With R in metres, one degree of latitude along a meridian comes to about 111195 m.
    val R = 6371000.0
    val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
    val h = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) * Math.sin(dLng / 2).let { it * it }
    return R * 2 * atan2(sqrt(h), sqrt(1 - h))
}

private val COORD_PAIR = Regex("""(-?\d{1,3}(?:\.\d+)?)[^\d-]+(-?\d{1,3}(?:\.\d+)?)""")
/**
 * Group 1 captures the fraction digits, and its length is the number of decimal places.
 */
private val NUMBER_TOKEN = Regex("""-?\d+(?:\.(\d+))?""")

private fun isLat(v: Double) = v in -90.0..90.0
private fun isLng(v: Double) = v in -180.0..180.0

// Puts the pair in (latitude, longitude) order, swapping it when it was given the other way round
private fun toPoint(first: Double?, second: Double?): Pair<Double, Double>? =
    when {
        first == null || second == null -> null
        // (121.5, 25.0) fails here because 121.5 is not a latitude, so the next branch swaps it.
        // When both orders fit, the given order is kept.
        isLat(first) && isLng(second) -> first to second
        isLng(first) && isLat(second) -> second to first
        else -> null
    }

fun parseCoordinate(text: String): Pair<Double, Double>? {
    data class Num(val v: Double?, val dec: Int)
    val nums = NUMBER_TOKEN.findAll(text).map { Num(it.value.toDoubleOrNull(), it.groups[1]?.value?.length ?: 0) }.toList()
    // Numbers with at least 3 decimals are tried first, then those with at least 1.
    for (minDec in listOf(3, 1)) {
        // For "Pier 39, 37.8087, -122.4098", the 3-decimal pass drops 39 and pairs only
        // neighbouring tokens, giving (37.8087, -122.4098).
        val v = nums.filter { it.dec >= minDec }
        for (i in 0 until v.size - 1) {
            val r = toPoint(v[i].v, v[i + 1].v)
            if (r != null) return r
        }
    }
    // Reached only when no decimal pair fits, as with integer-only text such as "25 121".
    val r = COORD_PAIR.find(text) ?: return null
    return toPoint(r.groupValues[1].toDoubleOrNull(), r.groupValues[2].toDoubleOrNull())
}
