/*
 * Hosts the QuickPick composable in a mode taken from the launching intent. The activity is themed
 * from an AppState's appearance, style and text scale. open() is the launch entry point from any
 * Context. Mode lives in Compose state, so when onNewIntent replaces it on a running instance, the
 * picker recomposes without restarting. Each resume stamps an uptime into the companion, which
 * getShownAt exposes to other callers.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import com.jaltenix.gpscontroller.ui.theme.Appearance
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.SansTc
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.gpscontroller.ui.theme.mBox
import com.jaltenix.gpscontroller.ui.theme.shapesFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Modal picker opened in coordinate or route mode.
 */
class QuickPickActivity : ComponentActivity() {

    /**
     * Held as Compose state so that a change from onNewIntent recomposes the picker. The private
     * setter keeps all writes inside the activity.
     */
    var mode by mutableStateOf(MODE_COORD)
        private set

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_COORD = "coord"
        const val MODE_ROUTE = "route"

        /**
         * Volatile so that a read through getShownAt on any thread sees the latest stamp written
         * by onResume.
         */
        @Volatile
        private var lastShown = 0L

        /** Uptime of the last resume. */
        fun getShownAt(): Long = lastShown

        /**
         * NEW_TASK allows starting from a Context that is not an activity. CLEAR_TOP removes
         * activities stacked above an existing instance in its task.
         */
        fun open(c: Context, mode: String) {
            // Launch failures are ignored.
            runCatching {
                c.startActivity(
                    Intent(c, QuickPickActivity::class.java).putExtra(EXTRA_MODE, mode).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Uses uptime rather than wall-clock time, so the stamp does not jump when the clock is
        // changed. It counts from boot and excludes deep sleep.
        lastShown = SystemClock.uptimeMillis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to coordinate mode; any other string is handed to QuickPick
        // as is.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_COORD
        val app = AppState(this@QuickPickActivity)

        setContent {
            // SYSTEM follows the device setting, and reading it during composition keeps it
            // current.
            val dark = when (app.appearance) {
                Appearance.LIGHT -> false
                Appearance.DARK -> true
                Appearance.SYSTEM -> isSystemInDarkTheme()
            }
            // Captured before the provider below overrides it, so the system values are the base.
            // For example, a font scale of 1.15 times a textScale of 1.2 gives 1.38.
            val density = LocalDensity.current
            // Apply the app's text scale on top of the system font scale.
            CompositionLocalProvider(
                LocalDensity provides Density(density.density, density.fontScale * app.textScale),
                LocalJaltenixColors provides colorsFor(app.style, dark),
                LocalJaltenixShapes provides shapesFor(app.style),
            ) {
                // The picker closes the activity by invoking this callback, which calls finish.
                QuickPick(app, mode) { finish() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra keeps the current mode instead of resetting to coordinate
        // mode as onCreate does.
        mode = intent.getStringExtra(EXTRA_MODE) ?: mode
    }
}

/*
 * Shows a dimmed overlay panel that either moves the mock location to a typed or saved coordinate,
 * or starts playing back a saved route, depending on the mode string. Every request first goes
 * through checkPick. It decides whether AppState simulates directly, the request goes to
 * MockLocationService as an Intent action for the desktop channel, or the request is refused with
 * a reason. quickTeleport and quickRoute return null on success or a message, which the pickers
 * show as a long Toast. On success they show a short Toast and call onDone to close the panel.
 */
// 電腦版三分鐘內下過指令 → 視為目前由電腦版控制。
private fun desktopControlling(): Boolean = System.currentTimeMillis() - MockServiceState.lastDesktopCommandAt < 3 * 60_000L

/** 決定這次要由 app 直接模擬、交給電腦版通道，或擋下並附上原因。需要連網確認時先試著確認一次授權。 */
private suspend fun checkPick(c: Context, state: AppState, running: Boolean = false): PickVia {
  // An Active account, or a running simulation that Account.canSimulate still allows, takes the
  // app path before the desktop timestamp is looked at. Only quickTeleport passes running as true.
  if (Account.status(c) is Account.Status.Active || running && Account.canSimulate(c)) return PickVia.App
  // The desktop check comes before any network check, so a desktop command within three minutes
  // routes the request even when the account is locked or unconfirmed.
  if (desktopControlling()) return PickVia.Desktop
  // Only a NeedsNetwork status triggers one online check. runCatching swallows any failure, the
  // status is then read again, and a status still at NeedsNetwork ends as Blocked with the
  // connect-and-retry message.
  if (Account.status(c) is Account.Status.NeedsNetwork) runCatching { state.checkAccount() }
  return when (val status = Account.status(c)) {
    is Account.Status.Active -> PickVia.App
    is Account.Status.Locked -> PickVia.Blocked(status.reason + "，請打開 Jaltenix 查看")
    is Account.Status.NeedsNetwork -> PickVia.Blocked("要連上網路確認授權，請連網後再試一次")
    else -> PickVia.Blocked("還沒開始試用或登入：請打開 Jaltenix 的「我的帳號」")
  }
}

/**
 * Builds an explicit Intent for MockLocationService with the given action. The caller fills the
 * extras through the receiver lambda before the intent is handed to MockLocationService.start.
 */
private fun sendToService(c: Context, action: String, extras: Intent.() -> Unit) {
  val intent = Intent(c, MockLocationService::class.java).setAction(action)
  intent.extras()
  MockLocationService.start(c, intent)
}

/** 飛到座標；成功回 null，否則回要顯示的原因。 */
suspend fun quickTeleport(c: Context, state: AppState, lat: Double, lng: Double): String? {
  // Refreshes from the service only when no simulated position is known yet, so the equality check
  // after teleport compares against the service's state.
  if (state.simulating == null) state.refreshFromService()
  val via = checkPick(c, state, true)
  if (via is PickVia.Blocked) return via.reason
  // Any joystick auto-walk is stopped only after the request has passed the block check, so a
  // refused request leaves the current walk running.
  FloatingJoystickService.stopAutoWalk()
  return when (via) {
    is PickVia.Blocked -> via.reason
    PickVia.Desktop -> {
      // The desktop path reports success as soon as the intent is sent, with the coordinates as
      // Double extras "lat" and "lng".
      sendToService(c, "com.jaltenix.gpscontroller.SERVICE_SET_LOCATION") {
        putExtra("lat", lat)
        putExtra("lng", lng)
      }
      null
    }
    PickVia.App -> {
      state.teleport(lat, lng)
      // Success means simulating now equals exactly this pair. For example, if teleport(25.0478,
      // 121.5170) leaves simulating at its old value, the authorization message is returned.
      if (state.simulating == (lat to lng)) null else "授權需要確認：請打開 Jaltenix"
    }
  }
}

/** 開始走收藏的路徑；成功回 null，否則回要顯示的原因。 */
suspend fun quickRoute(c: Context, state: AppState, r: SavedRoute, loop: Boolean): String? {
  val via = checkPick(c, state)
  if (via is PickVia.Blocked) return via.reason
  FloatingJoystickService.stopAutoWalk()
  // The route is converted once and shared by both paths. The App path later depends on this being
  // the same object.
  val route = Gpx.forPlayback(r)
  return when (via) {
    is PickVia.Blocked -> via.reason
    PickVia.Desktop -> {
      // The points travel as one JSON string of {"lat","lng"} objects, and the speed comes from
      // AppState.speedKmh, the value chosen on the floating joystick.
      val arr = JSONArray()
      for ((lat, lng) in route.points) arr.put(JSONObject().put("lat", lat).put("lng", lng))
      sendToService(c, "com.jaltenix.gpscontroller.SERVICE_START_ROUTE") {
        putExtra("route_points", arr.toString())
        putExtra("route_speed_kmh", AppState.speedKmh(c))
        putExtra("route_loop", loop)
        putExtra("route_name", r.name)
      }
      null
    }
    PickVia.App -> {
      state.startRoute(route, loop)
      // The reference comparison counts success only when activeRoute is this exact object, not an
      // equal copy.
      if (state.activeRoute === route) null else "授權需要確認：請打開 Jaltenix"
    }
  }
}

@Composable
fun QuickPick(state: AppState, mode: String, onDone: () -> Unit) {
  val colors = LocalJaltenixColors.current
  val shapes = LocalJaltenixShapes.current
  // A translucent scrim fills the screen, and a tap anywhere outside the panel closes it through
  // onDone. imePadding keeps the centred panel above the keyboard.
  Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDone).imePadding(), contentAlignment = Alignment.Center) {
    Column(
      modifier = Modifier
        .padding(horizontal = 22.dp, vertical = 40.dp).fillMaxWidth()
        .then(if (colors.cartoon) Modifier.mBox(colors, shapes, radius = 20.dp, seed = 83) else Modifier.background(colors.surface, RoundedCornerShape(22.dp)))
        .clickable(enabled = false) {}  // 吃掉點擊，別讓內容區的點擊穿透到外圍（誤關）
        .verticalScroll(rememberScrollState())
        .padding(18.dp),
    ) {
      // Any mode other than "route" shows the coordinate picker.
      if (mode == "route") RoutePick(state, onDone) else CoordPick(state, onDone)
      Spacer(Modifier.height(10.dp))
      SecondaryButton("取消", onClick = onDone)
    }
  }
}

@Composable
private fun CoordPick(state: AppState, onDone: () -> Unit) {
  val colors = LocalJaltenixColors.current
  val shapes = LocalJaltenixShapes.current
  val ctx = LocalContext.current
  var text by remember { mutableStateOf("") }
  // Recomputed only when text changes. Blank input gives null without calling parseCoordinate, and
  // a non-null result is used as a latitude/longitude pair.
  val parsed = remember(text) { if (text.isBlank()) null else parseCoordinate(text) }
  val focus = remember { FocusRequester() }
  val focusManager = LocalFocusManager.current
  var showSaved by remember { mutableStateOf(false) }
  // 輸入模式自動拿焦點；切到收藏清單就收起鍵盤。
  LaunchedEffect(showSaved) {
    // runCatching covers the case where the focus requester is not yet attached to the text field.
    if (!showSaved) runCatching { focus.requestFocus() } else focusManager.clearFocus()
  }
  val scope = rememberCoroutineScope()
  val busy = remember { mutableStateOf(false) }

  fun go(lat: Double, lng: Double) = coordPickGo(scope, busy, ctx, state, onDone, lat, lng)

  Row(verticalAlignment = Alignment.CenterVertically) {
    Title(if (showSaved) "★ 收藏的座標" else "📍 飛到座標", 22.sp, modifier = Modifier.weight(1f))
    Box(
      Modifier
        .background(if (showSaved) colors.bg else if (colors.cartoon) colors.a4 else colors.ink, RoundedCornerShape(14.dp))
        .clickable { showSaved = !showSaved }
        .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
      Body(if (showSaved) "‹ 輸入" else "★ 收藏", 14.sp, if (showSaved) colors.ink else if (colors.cartoon) colors.onAccent else colors.bg, FontWeight.Medium)
    }
  }
  Spacer(Modifier.height(12.dp))

  if (showSaved) {
    // The saved places are read once, when the list is first composed, because remember has no
    // key. Changes made while the panel is open are not shown.
    val places = remember { state.places() }
    var query by remember { mutableStateOf("") }
    // 收藏多才給搜尋框。
    if (places.size > 6) {
      Box(Modifier.fillMaxWidth().height(46.dp).then(searchBox(colors, shapes)).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
        if (query.isEmpty()) Body("搜尋名稱或分類", 14.sp, colors.soft)
        BasicTextField(
          value = query,
          onValueChange = { query = it },
          modifier = Modifier.fillMaxWidth(),
          textStyle = TextStyle(color = colors.ink, fontSize = 16.sp, fontFamily = if (colors.cartoon) HandFont else SansTc),
          singleLine = true,
        )
      }
      Spacer(Modifier.height(8.dp))
    }
    val shown = places.filter {
      // The trimmed query is matched case-insensitively against the name or the category. For
      // example, " cafe " matches the category "Cafe".
      query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) || it.category.contains(query.trim(), ignoreCase = true)
    }
    // The LazyColumn below is still composed with an empty list. These messages only explain why
    // it is empty.
    if (places.isEmpty()) Body("還沒有收藏的座標。在 Jaltenix 地圖上按「收藏」，或從電腦版同步過來。", 14.sp, colors.soft)
    else if (shown.isEmpty()) Body("找不到「$query」", 14.sp, colors.soft)
    LazyColumn(Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      val item = CoordPickItem(shown, scope, ctx, state, onDone, busy)
      items(shown.size, key = { shown[it].id }) { i -> item(this, i) }
    }
    // Returning here skips the typed-coordinate field while the saved list is showing.
    return
  }

  Box(Modifier.fillMaxWidth().height(50.dp).then(searchBox(colors, shapes)).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
    if (text.isEmpty()) Body("貼上或輸入座標，例如 25.0478, 121.5170", 14.sp, colors.soft)
    BasicTextField(
      value = text,
      onValueChange = { text = it },
      modifier = Modifier.fillMaxWidth().focusRequester(focus),
      textStyle = TextStyle(color = colors.ink, fontSize = 17.sp, fontFamily = if (colors.cartoon) HandFont else SansTc),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
      keyboardActions = KeyboardActions(onGo = { parsed?.let { go(it.first, it.second) } }),
      singleLine = true,
    )
  }
  Body(
    when {
      text.isBlank() -> "Google 地圖複製來的座標、或「緯度, 經度」都可以"
      parsed == null -> "看不懂這個座標"
      else -> "%.5f, %.5f".format(parsed.first, parsed.second)
    },
    12.5.sp,
    if (text.isNotBlank() && parsed == null) colors.a1 else colors.soft,
    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
  )
  Cta("飛過去", onClick = { parsed?.let { go(it.first, it.second) } })
}

@Composable
private fun RoutePick(state: AppState, onDone: () -> Unit) {
  val colors = LocalJaltenixColors.current
  val ctx = LocalContext.current
  // The routes are read once, like places, so routes saved while the panel is open do not appear.
  val routes = remember { state.routes() }
  val loopState = remember { mutableStateOf(false) }
  var loop by loopState
  val expanded = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val busy = remember { mutableStateOf(false) }

  Title("🛣 走收藏的路徑", 22.sp)
  Spacer(Modifier.height(10.dp))
  if (routes.isEmpty()) {
    Body("還沒有收藏的路徑。可以在 Jaltenix 地圖上畫一條，或匯入 GPX。", 14.sp, colors.soft)
    return
  }
  // loop is read when "開始走" is pressed, so toggling it after opening a row still applies.
  SettingRow("走完重複") { Switch(loop) { loop = it } }
  Body("速度用懸浮搖桿上面選的。", 12.5.sp, colors.soft, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
  // expanded holds a single id, so opening one route collapses any other (RouteToggle); the open
  // row offers a teleport to its start (RouteTeleport) and playing it (RouteStart).
  val item = RoutePickItemContent(routes, expanded, scope, ctx, onDone, state, busy, loopState)
  LazyColumn(Modifier.heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    items(routes.size, key = { routes[it].id }) { i -> item(this, i) }
  }
}

/** [expanded]：null 顯示「›」；true／false 顯示展開／收合箭頭。 */
@Composable
fun PickRow(title: String, sub: String, expanded: Boolean? = null, onClick: () -> Unit) {
  val colors = LocalJaltenixColors.current
  // The whole row is the click target. The trailing glyph follows expanded as described in the doc
  // comment.
  Row(
    Modifier.fillMaxWidth().background(colors.bg, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Body(title, 15.sp, weight = FontWeight.Medium)
      Body(sub, 12.sp, colors.soft)
    }
    Body(
      when (expanded) {
        null -> "›"
        true -> "▴"
        false -> "▾"
      },
      18.sp,
      colors.soft,
    )
  }
}

@Composable
fun ActionPill(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val colors = LocalJaltenixColors.current
  // A primary pill uses a4 with onAccent text in the cartoon theme, or an inverted ink background
  // with bg text otherwise. A non-primary pill uses bg with ink text.
  val bg = if (primary) (if (colors.cartoon) colors.a4 else colors.ink) else colors.bg
  val fg = if (primary) (if (colors.cartoon) colors.onAccent else colors.bg) else colors.ink
  Box(modifier.height(42.dp).background(bg, RoundedCornerShape(12.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
    Body(text, 14.sp, fg, FontWeight.Medium)
  }
}

/** Flies to a picked coordinate once at a time: a refusal shows its reason, success closes the panel. */
fun coordPickGo(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context, state: AppState, onDone: () -> Unit, lat: Double, lng: Double) {
  // busy is cleared as soon as quickTeleport returns and before any Toast, so a failed attempt
  // can be retried at once.
  if (busy.value) return
  busy.value = true
  scope.launch {
    val err = quickTeleport(ctx, state, lat, lng)
    busy.value = false
    if (err != null) {
      Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
      return@launch
    }
    // Five decimals, so input 25.0478 is shown as "25.04780".
    Toast.makeText(ctx, "已飛到 %.5f, %.5f".format(lat, lng), Toast.LENGTH_SHORT).show()
    onDone()
  }
}

// 送出一個會回錯誤訊息的動作：失敗顯示原因，成功顯示 [ok] 並收起面板。
fun routePickAct(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context, onDone: () -> Unit, ok: String, action: suspend () -> String?) {
  if (busy.value) return
  busy.value = true
  scope.launch {
    val err = action()
    busy.value = false
    if (err != null) {
      Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
      return@launch
    }
    Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
    onDone()
  }
}

fun routePickLoop(loop: MutableState<Boolean>): Boolean = loop.value

fun routePickOpen(open: MutableState<String?>): String? = open.value

fun setRoutePickOpen(open: MutableState<String?>, id: String?) { open.value = id }
