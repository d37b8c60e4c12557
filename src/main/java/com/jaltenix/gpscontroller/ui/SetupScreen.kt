/*
 * Renders the first-run checklist of system settings the user must visit before location can be
 * changed, with each step ticked once a live check passes. SetupScreen recomputes every check from
 * AppState, the permission APIs, FloatingJoystickService and PowerManager on each recomposition. A
 * counter, bumped on ON_RESUME and on permission-dialog results, forces that recomposition after
 * the user returns from a settings page. Each row is drawn by Step, whose button calls
 * openSettings or requestIgnoreBatteryOptimizations, and any failure to launch is swallowed. The
 * final button calls onDone in every case; only its label depends on steps 1 and 3.
 */
package com.jaltenix.gpscontroller.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

// =====================================================================================
//  開始前準備
//
//  以流程卡列出要照順序做的系統設定，每一步綁上一個查得到的觀察值，
//  做完就打勾。使用者從設定頁回到 App（ON_RESUME）或權限對話框結束時，
//  觀察值會重新計算。
// =====================================================================================
@Composable
fun SetupScreen(state: AppState, onDone: () -> Unit) {
    val c = LocalJaltenixColors.current
    val ctx = LocalContext.current

    // 回到這頁才重算 — 觀察值的更新時機綁「生命期事件」。
    var resumeTick by remember { mutableIntStateOf(0) }
    // Keying the effect on the lifecycle means a new lifecycle owner disposes the old observer and
    // registers a fresh one, so the counter is never tied to a stale owner.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // The observer only increments the counter; recomposition happens because the composable
        // reads resumeTick below.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a screen that has left composition from still
        // bumping the counter.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // 使用者開對話框回來，我們問不到結果 — 回來重看就是了。
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resumeTick++ }

    // 以下觀察值每次重組都重算；resumeTick 推著刷新。
    @Suppress("UNUSED_EXPRESSION") resumeTick
    // The bare read of resumeTick just above subscribes this composable to the counter. These
    // checks are plain calls, not observable state, so without that read a change made in system
    // settings would not appear until something else recomposed the screen.
    val gpsAllowed = state.hasLocationPermission()
    // Below Android 13 (TIRAMISU) notifications need no runtime permission, so this is true there
    // and step 4 shows as done with no button.
    val notifAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    val mockApp = state.isMockApp()
    // 開發人員選項、USB 除錯或已設成模擬位置 App，任一成立就算這步完成。
    val devOptsOn = state.developerOptionsOn() || state.usbDebuggingOn() || mockApp
    val overlayAllowed = FloatingJoystickService.canShow(ctx)
    // True when the system exempts this package from battery optimization; it drives step 6.
    val batteryWhitelisted = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(ctx.packageName)

    // Six cards plus the footer can exceed a small screen, hence the vertical scroll.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Jaltenix(c, 64.dp)
            Spacer(Modifier.width(14.dp)); Column {
            // The heading size follows the theme flag: 26.sp when c.cartoon is true, otherwise
            // 30.sp.
            if (c.cartoon) {
                Title("開始前的準備", 26.sp)
            } else {
                Title("開始前的準備", 30.sp, false)
            }
            Body("照順序完成，打勾就好了", 14.sp, c.soft)
            }
        }
        Spacer(Modifier.height(18.dp))

        // 第 1 步
        Step(
            n = 1, title = "允許定位",
            body = "地圖才能顯示你現在在哪",
            done = gpsAllowed, action = "允許",
        ) { permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }

        // 第 2 步
        Step(
            n = 2, title = "開啟開發人員選項",
            body = "設定 › 關於手機 › 連點「版本號碼」7 下\n（小米：連點「MIUI 版本」；三星：軟體資訊 › 版本號碼）",
            done = devOptsOn, action = "打開設定",
        ) { openSettings(ctx, Settings.ACTION_DEVICE_INFO_SETTINGS) }

        // 第 3 步
        Step(
            n = 3, title = "把 Jaltenix 設成模擬位置 App",
            body = "開發人員選項 › 選取模擬位置應用程式 › Jaltenix",
            done = mockApp, action = "前往",
        ) { openSettings(ctx, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS) }

        // 第 4 步（建議）
        Step(
            n = 4, title = "允許通知（建議）",
            body = "模擬中會顯示通知，可以直接按「停止」",
            done = notifAllowed, action = "允許",
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that,
            // notifAllowed is already true, so this button is never shown anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            }
        }

        // 第 5 步（選用）
        Step(
            n = 5, title = "懸浮搖桿（選用）",
            body = "在遊戲畫面上方顯示搖桿，要允許「顯示在其他應用程式上層」",
            done = overlayAllowed, action = "允許",
        ) { FloatingJoystickService.requestPermission(ctx) }

        // 第 6 步（建議）
        Step(
            n = 6, title = "背景執行不受限制（建議）",
            body = "滑掉 App 後模擬和懸浮搖桿才不會被系統關掉\n小米／OPPO／vivo 另外要在 App 資訊裡開「自啟動」",
            done = batteryWhitelisted, action = "設定",
        ) { requestIgnoreBatteryOptimizations(ctx) }

        Spacer(Modifier.height(20.dp))

        // 第 1、3 步都完成才顯示「完成」；沒完成也可以先跳過。
        Cta(if (gpsAllowed && mockApp) "完成，開始使用 →" else "先跳過", onClick = { onDone() })

        // The hint uses the same condition that picks the "先跳過" label. For example, location
        // granted but no mock app still gives the skip label plus this hint.
        if (!gpsAllowed || !mockApp)
            Body("第 1、3 步沒完成的話，定位改不了。之後可以在「設定 › 開始前的準備」回來。",
                12.5.sp, c.soft, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), align = TextAlign.Center)

        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Draws one checklist card: a round badge holding the step number or a check, the title and body,
 * and an action button only while the step is undone. The single done flag decides the colours and
 * whether onAction can be reached at all.
 */
@Composable
private fun Step(
    n: Int, title: String, body: String,
    done: Boolean, action: String, onAction: () -> Unit,
) {
    val c = LocalJaltenixColors.current
    val s = LocalJaltenixShapes.current
    // In the cartoon theme each card gets an mBox seed derived from its step number; step 3, for
    // example, uses 21 for the card and 33 for its button. Other themes use a plain rounded
    // background.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .then(
                if (c.cartoon) Modifier.mBox(c, s, fill = c.surface, radius = 16.dp, seed = n * 7)
                else Modifier.background(c.surface, RoundedCornerShape(16.dp))
            )
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 編號 / 打勾徽章
        Box(
            Modifier
                .size(30.dp)
                .background(
                    if (done) (if (c.cartoon) c.a3 else c.ink) else c.line.copy(alpha = 0.18f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The badge text colour switches together with its fill, so the number or check keeps
            // contrast in both states and both themes.
            Body(
                if (done) "✓" else "$n", 15.sp,
                if (done) (if (c.cartoon) c.onAccent else c.bg) else c.ink, FontWeight.Medium,
            )
        }
        // weight(1f) gives the text column the leftover width, so long bodies wrap instead of
        // pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Body(title, 15.5.sp, weight = FontWeight.Medium)
            Body(body, 12.5.sp, if (done) c.soft else c.ink.copy(alpha = 0.75f))
        }
        // Once a step is done the button is removed entirely, so a completed step cannot be
        // relaunched from this screen.
        if (!done) {
            Box(
                Modifier
                    .then(
                        if (c.cartoon) Modifier.mBox(c, s, fill = c.a4, radius = 12.dp, seed = n * 11)
                        else Modifier.background(c.ink, RoundedCornerShape(14.dp))
                    )
                    .clickable(onClick = onAction)
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                Body(
                    action, 13.sp, if (c.cartoon) c.onAccent else c.bg, FontWeight.Medium,
                )
            }
        }
    }
}

// ── 把人「帶」到對的設定頁；打不開就算了 ──────────────────────────────────────
private fun openSettings(ctx: android.content.Context, action: String, data: android.net.Uri? = null) {
    // Any exception from startActivity, such as ActivityNotFoundException when nothing handles the
    // action, is swallowed, so the tap does nothing instead of crashing.
    runCatching {
        val i = Intent(action)
        if (data != null) i.data = data
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity Context. Coming back from the
        // settings page fires ON_RESUME, which rechecks every step.
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// 背景不受限制：優先走系統白名單對話框，打不開再退到 App 資訊頁。
private fun requestIgnoreBatteryOptimizations(ctx: android.content.Context) {
    // The system exemption dialog needs a package: URI naming this app, built from
    // ctx.packageName.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(android.net.Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        // The fallback opens the app-details page for the same package. openSettings also swallows
        // failure, so if both launches fail nothing happens and the step stays unchecked.
        openSettings(ctx, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:${ctx.packageName}"))
    }
}
