/*
 * Hosts the Compose UI, builds the AppState and feeds it GPX files opened with or shared to the
 * app. onCreate may lock portrait, then restores or reads the pending import. It then wires a
 * permission request that suspends until the system dialog answers, starts the service and sets
 * the content. onNewIntent sends later intents down the same GPX path.
 */
package com.jaltenix.gpscontroller.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jaltenix.gpscontroller.ui.theme.Appearance
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.gpscontroller.ui.theme.paper
import com.jaltenix.gpscontroller.ui.theme.shapesFor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JaltenixActivity : ComponentActivity() {

    private lateinit var state: AppState

    /** 接收外部傳入的 GPX（VIEW 的 data 或 SEND 的 EXTRA_STREAM），交給 AppState 待匯入。 */
    private fun takeGpx(i: Intent?) {
        // VIEW uses the intent data and SEND uses EXTRA_STREAM cast to Uri; any other action or a
        // missing Uri returns with both pending fields untouched.
        val uri: Uri? = when (i?.action) {
            Intent.ACTION_VIEW -> i.data
            Intent.ACTION_SEND -> i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return
        // Also kept in Gpx, because onCreate builds a new AppState on recreation and copies it
        // back from there.
        Gpx.pendingImport = uri
        state.pendingGpx = uri
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); takeGpx(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 直向啟動時鎖定直向
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        state = AppState(applicationContext)
        // 全新啟動時讀 intent；重建時沿用 Gpx 暫存的待匯入檔
        if (savedInstanceState == null) { Gpx.pendingImport = null; takeGpx(intent) }
        else Gpx.pendingImport?.let { state.pendingGpx = it }
        // The dialog result completes this deferred with true if either permission was granted
        // (coarse alone is enough), then clears it.
        var pending: CompletableDeferred<Boolean>? = null
        val launcher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { r ->
            pending?.complete(r.values.any { it }); pending = null
        }
        // The deferred is stored before launch so the result callback can find it; the caller then
        // awaits the answer.
        state.requestLocationPermission = {
            CompletableDeferred<Boolean>().also { pending = it }
                .also { launcher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) }.await()
        }
        state.bootService()
        setContent { JaltenixApp(state, this@JaltenixActivity) }
    }
}

/*
 * Root Compose screen that resolves the theme, starts the background loops (service refresh,
 * hourly backup, account ticks, one update check) and routes between the bottom tabs and
 * full-screen panels. Navigation lives in two local states: `overlay` takes precedence, and `tab`
 * is shown with the tab bar only while `overlay` is `NONE`. Every loop and listener here is tied
 * to the composition, so it stops or unregisters when `JaltenixApp` leaves it. Dialogs are drawn
 * last inside the `Box`, so they sit above whichever screen is showing.
 */
/**
 * The app's root Compose screen. Nested panels (account, then login) close one at a time with
 * the back key.
 */
@Composable
fun JaltenixApp(state: AppState, activity: ComponentActivity) {
    val systemDark = isSystemInDarkTheme()
    // `SYSTEM` follows the device setting, and because `isSystemInDarkTheme` is read during
    // composition, a device theme switch recomposes and flips `dark`.
    val dark = when (state.appearance) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        Appearance.SYSTEM -> systemDark
    }
    val colors = colorsFor(state.style, dark)

    // The status and navigation bars are set again when the theme changes (transparent
    // background; dark icons on a light theme).
    LaunchedEffect(dark, state.style) {
        // The keys are `dark` and `style`, which are exactly the inputs of `colors`, so the bar
        // colours never lag behind the palette.
        val bar = if (dark) SystemBarStyle.dark(0)
        else SystemBarStyle.light(0, colors.ink.toArgb())
        activity.enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
    }

    val scope = rememberCoroutineScope()

    // Refresh the service state once a second.
    LaunchedEffect(Unit) {
        // The loop runs until the composition is disposed, which cancels the effect's coroutine; a
        // refresh that throws would end the loop for good.
        while (true) {
            state.refreshFromService()
            delay(1_000)
        }
    }

    val appContext = activity.applicationContext
    // Re-read the settings when the speed preferences change.
    DisposableEffect(Unit) {
        val prefs =
            appContext.getSharedPreferences("jaltenix_ui", android.content.Context.MODE_PRIVATE)
        // Only these two keys trigger a reload; a change with a null key matches neither and is
        // ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "speed" || key == "custom_kmh") state.reloadPrefs()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Auto backup: tried once an hour while the app is open; errors are swallowed.
    LaunchedEffect(Unit) {
        while (true) {
            // Runs on the IO dispatcher so disk work stays off the main thread, and `runCatching`
            // keeps a failing backup from ending the loop; the first attempt is immediate, then
            // every 3,600,000 ms.
            withContext(Dispatchers.IO) { runCatching { Backup.autoBackupIfNeeded(activity.applicationContext) } }
            delay(60L * 60L * 1000L)
        }
    }

    // Account: a check at start, then a tick every minute.
    LaunchedEffect(Unit) {
        // The first check runs before any delay; ticks then follow every 60 s while the screen
        // stays composed.
        state.checkAccount()
        while (true) {
            delay(60_000)
            state.accountTick()
        }
    }

    // Update check: once, 3 s after start; a newer version is kept as the pending
    // update.
    LaunchedEffect(Unit) {
        delay(3000)
        // Runs once per composition, since `Unit` is the only key; a null result leaves any
        // existing `pendingUpdate` untouched.
        val pu = Updater.check(activity.applicationContext)
        if (pu != null) state.pendingUpdate = pu
    }

    // Back in the foreground (ON_START), refresh the account status and enforce it.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Launched in the composition's scope because the observer callback is not a
                // coroutine; the effect is keyed on `lifecycle`, so a new owner gets a fresh
                // observer and the old one is removed.
                scope.launch { state.accountTick(resumed = true) }
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    var tab by remember { mutableStateOf(Tab.MAP) }
    // `needsSetup()` is read only when this state is first remembered, so later changes do not
    // reopen setup by themselves.
    var overlay by remember { mutableStateOf(if (state.needsSetup()) Overlay.SETUP else Overlay.NONE) }
    val controller = remember { MapController() }
    // Filled from `TabBar`'s measured height in pixels and handed to `MapScreen` in dp. For
    // example, 168 px at density 3.0 gives 56 dp.
    var tabBarPx by remember { mutableStateOf(0) }
    // The season to ask about is worked out once; its dialog shows only while no panel is open.
    var askSeason by remember { mutableStateOf(state.seasonToAsk()) }

    // Back first closes an open panel; with no panel it returns to the map.
    val density = LocalDensity.current
    // Back is intercepted only when something other than the bare map is showing; on the map with
    // no panel, the system default back handling applies.
    val topBlocked = overlay != Overlay.NONE || tab != Tab.MAP
    BackHandler(enabled = topBlocked) {
        when {
            // Back from login always lands on the account panel, whichever panel opened login.
            overlay == Overlay.LOGIN -> overlay = Overlay.ACCOUNT // from login back to the account panel
            overlay != Overlay.NONE -> overlay = Overlay.NONE
            else -> tab = Tab.MAP
        }
    }

    // Text size setting: fontScale is multiplied by the app's text scale.
    val scaledDensity = Density(
        density = density.density,
        fontScale = density.fontScale * state.textScale,
    )
    // Only `fontScale` is multiplied, so text grows while dp sizes stay fixed. For example, a
    // device scale of 1.15 times a `textScale` of 1.2 gives 1.38.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalJaltenixColors provides colors,
        LocalJaltenixShapes provides shapesFor(state.style),
        LocalMascot provides state.mascot,
        LocalOutfit provides state.outfit,
    ) {
    Box(Modifier.fillMaxSize().paper(colors)) {
        // Show the open panel, if any.
        when (overlay) {
            Overlay.ACCOUNT -> AccountScreen(state, onBack = { overlay = Overlay.NONE }, onLogin = { overlay = Overlay.LOGIN })
            Overlay.LOGIN -> LoginScreen(state, onBack = { overlay = Overlay.ACCOUNT }, onDone = { overlay = Overlay.NONE })
            Overlay.SETUP -> SetupScreen(state, onDone = { state.markSetupDone(); overlay = Overlay.NONE })
            Overlay.LOCK -> LockScreen(state, onBack = { overlay = Overlay.NONE }, onLogin = { overlay = Overlay.LOGIN })
            Overlay.APPEARANCE -> AppearanceScreen(state, onBack = { overlay = Overlay.NONE })
            Overlay.REMOTE -> RemoteScreen(state, onBack = { overlay = Overlay.NONE })
            Overlay.NONE -> {
                // With no panel, the selected tab and the bottom tab bar.
                when (tab) {
                    Tab.MAP -> MapScreen(state, controller, tabBarPx.let { with(density) { it.toDp() } },
                        onAccount = { overlay = Overlay.ACCOUNT },
                        onWarehouse = { state.openWarehouse = true; tab = Tab.FAVS })
                    // Teleporting stops auto-walk first, then moves the position, switches to the
                    // map and flies the camera there at zoom 16.
                    Tab.FAVS -> FavoritesScreen(
                        state,
                        onGo = { p ->
                            FloatingJoystickService.stopAutoWalk()
                            state.teleport(p.lat, p.lng)
                            tab = Tab.MAP
                            controller.flyTo(p.lat, p.lng, 16.0)
                        },
                        onRoute = { r -> state.pendingRoute = r; tab = Tab.MAP },
                        onLogin = { overlay = Overlay.LOGIN },
                    )
                    Tab.STEPS -> StepsScreen(state)
                    // As a tab, Remote's back goes to Settings, whereas the `REMOTE` overlay's
                    // back just closes the panel.
                    Tab.REMOTE -> RemoteScreen(state, onBack = { tab = Tab.SETTINGS })
                    Tab.SETTINGS -> SettingsScreen(state,
                        onAccount = { overlay = Overlay.ACCOUNT },
                        onSetup = { overlay = Overlay.SETUP },
                        onAppearance = { overlay = Overlay.APPEARANCE },
                        onRemote = { overlay = Overlay.REMOTE })
                }
                // Drawn after the tab content so the bar overlays it; its reported height feeds
                // `tabBarPx`.
                TabBar(tab, onBarHeight = { tabBarPx = it }, onTab = { tab = it })
            }
        }
        // The account gate dialog shows above every screen.
        state.gate?.let { gate ->
            GateDialog(
                state, gate,
                onLogin = { state.gate = null; overlay = Overlay.LOGIN },
                onLock = { state.gate = null; overlay = Overlay.LOCK },
                onRetry = { state.gate = null; scope.launch { state.checkAccount() } },
                onDismiss = { state.gate = null },
            )
        }
        // The update dialog shows only while no panel and no season question is open.
        state.pendingUpdate?.let { pu ->
            if (overlay == Overlay.NONE && askSeason == null)
                // When hidden, `pendingUpdate` is kept, so the dialog appears once the panel
                // closes and the season question is answered or dismissed.
                UpdateDialog(pu, onDismiss = { state.pendingUpdate = null })
        }
        // Picking an outfit and dismissing both mark the season as asked and clear `askSeason`, so
        // the dialog is not shown again in this composition.
        if (overlay == Overlay.NONE) askSeason?.let { season ->
            SeasonDialog(
                season,
                onPick = { o -> state.chooseOutfit(o); state.markSeasonAsked(season); askSeason = null },
                onDismiss = { state.markSeasonAsked(season); askSeason = null },
            )
        }
    } }
}
