package com.jaltenix.gpscontroller.ui

import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import com.jaltenix.gpscontroller.ui.theme.JaltenixColors
import com.jaltenix.gpscontroller.ui.theme.JaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox
import com.jaltenix.gpscontroller.ui.theme.SansTc
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 加步數頁。流程：
 *  1) 裝置不支援 Health Connect → 顯示原因
 *  2) Health Connect 需要更新 → 引導更新
 *  3) 沒授權 → 授權頁（說明為何要權限 + 一鍵跳權限畫面）
 *  4) 已授權 → 顯示「今天」步數 ＋ 一鍵／自訂加步 ＋ 自動加步開關
 */
@Composable
fun StepsScreen(state: AppState) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var availability by remember { mutableStateOf<Steps.Availability?>(null) }
    val grantedState = remember { mutableStateOf(false) }
    var granted by grantedState
    var todayTotal by remember { mutableLongStateOf(0L) }
    var todayOurs by remember { mutableLongStateOf(0L) }
    var customSteps by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val refreshState = remember { mutableLongStateOf(0L) }
    var refresh by refreshState   // 觸發重新整理

    // 授權回來後重新整理狀態
    val permLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { scope.launch { StepsScreenPermissionTask(context, grantedState, refreshState).run() } }

    // 進頁 / 重新整理：查可用性與授權，並讀今天步數
    LaunchedEffect(refresh) {
        availability = Steps.availability(context)
        if (availability == Steps.Availability.AVAILABLE) {
            granted = Steps.hasPermissions(context)
            if (granted) {
                runCatching { Steps.today(context) }.getOrNull()?.let {
                    todayTotal = it.total; todayOurs = it.ours
                }
            }
        }
    }

    // 授權後定時輕輪詢（每 5 秒）更新「今天」
    LaunchedEffect(granted) {
        while (granted) {
            delay(5_000)
            val t = runCatching { Steps.today(context) }.getOrNull()
            if (t != null) { todayTotal = t.total; todayOurs = t.ours }
        }
    }

    // 加步數：未通過帳號檢查時轉到對應的閘門頁
    fun addSteps(n: Long) {
        if (busy) return
        if (!Steps.allowed(context)) {
            state.refreshAccount()
            state.gate = (
                when {
                    state.account is Account.Status.Locked -> AppState.Gate.LOCKED
                    state.account is Account.Status.NeedsNetwork -> AppState.Gate.NETWORK
                    else -> AppState.Gate.LOGIN
                }
            )
            return
        }
        busy = true
        scope.launch {
            val cadence = AppState.cadenceFor(state.speedKmh)
            when (val r = Steps.add(context, n, cadence)) {
                is Steps.AddResult.Ok -> {
                    Toast.makeText(context, "已加 ${r.steps} 步（分佈在 ${r.minutes} 分鐘）", Toast.LENGTH_SHORT).show()
                    refresh++
                }
                is Steps.AddResult.Failed ->
                    Toast.makeText(context, "寫入失敗：${r.message}", Toast.LENGTH_LONG).show()
            }
            busy = false
        }
    }

    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp).verticalScroll(scroll)
    ) {
        Spacer(Modifier.height(10.dp))
        if (c.cartoon) Title("步數", fontSize = 32.sp) else Title("步數", 36.sp, false)

        when (availability) {
            null -> {
                Spacer(Modifier.height(30.dp))
                Body("檢查中…", color = c.soft)
            }

            Steps.Availability.UNAVAILABLE -> {
                val gameCanRead = Steps.gameCanReadHealthConnect()
                Notice(
                    title = "這支手機不支援 Health Connect",
                    text = if (gameCanRead) "請到 Google Play 安裝「Health Connect」後再回來。"
                        else "需要 Android 14 以上，其他 App 才能從 Health Connect 讀到步數。你的系統版本較舊。",
                )
            }
            Steps.Availability.NEEDS_UPDATE ->
                Notice("Health Connect 需要更新", "請到 Google Play 更新「Health Connect」後再回來。")

            Steps.Availability.AVAILABLE -> {
                if (!granted) {
                    // 授權頁
                    Spacer(Modifier.height(20.dp))
                    Column(
                        Modifier.fillMaxWidth().then(card(c, shapes)).padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Jaltenix(c, size = 90.dp)
                        Spacer(Modifier.height(14.dp))
                        Title("先授權寫入步數", fontSize = 22.sp)
                        Spacer(Modifier.height(6.dp))
                        Body(
                            "Jaltenix 需要寫入步數的權限。\n按下方按鈕，在 Health Connect 的畫面勾選「步數」。",
                            fontSize = 14.sp, color = c.soft, align = TextAlign.Center,
                        )
                        Spacer(Modifier.height(18.dp))
                        Cta("授權 Health Connect", onClick = { permLauncher.launch(Steps.PERMISSIONS) })
                    }
                } else {
                    // 已授權：今天步數 + 加步
                    Spacer(Modifier.height(16.dp))
                    Column(
                        Modifier.fillMaxWidth().then(card(c, shapes)).padding(vertical = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Label("今天的步數（Health Connect）", 13.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(todayTotal.toString(),
                            style = TextStyle(color = c.ink, fontSize = 52.sp, fontWeight = FontWeight.Bold,
                                fontFamily = if (c.cartoon) HandFont else SansTc))
                        if (todayOurs > 0) {
                            Body("其中 Jaltenix 加了 $todayOurs 步", fontSize = 13.sp, color = c.soft)
                        }
                    }

                    Section("加步數", "ADD STEPS")
                    // 一鍵加步
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        listOf(1000L, 3000L, 5000L).forEach { n ->
                            QuickAdd("+$n", Modifier.weight(1f), busy) { addSteps(n) }
                        }
                    }

                    // 自訂步數
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.weight(1f).height(50.dp).then(card(c, shapes))
                                .padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart,
                        ) {
                            if (customSteps.isEmpty()) Body("自訂步數", 15.sp, color = c.soft)
                            BasicTextField(
                                value = customSteps,
                                onValueChange = { v -> customSteps = v.filter { it.isDigit() }.take(6) },
                                textStyle = TextStyle(color = c.ink, fontSize = 16.sp, fontFamily = if (c.cartoon) HandFont else SansTc),
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        val okMod = Modifier.height(50.dp)
                            .then(if (c.cartoon) Modifier.mBox(c, shapes, c.a4, 14.dp, seed = 8) else Modifier.background(c.ink, RoundedCornerShape(16.dp)))
                            .clickable {
                                val n = customSteps.toLongOrNull()
                                if (n != null) {
                                    addSteps(n)
                                    customSteps = ""
                                }
                            }.padding(horizontal = 18.dp)
                        Box(okMod, contentAlignment = Alignment.Center) {
                            Body("加入", 16.sp, color = if (c.cartoon) c.onAccent else c.bg, weight = FontWeight.Medium)
                        }
                    }
                    Body("依你設定的移動速度分散寫在最近幾分鐘，看起來像真的在走。可以連續一直加，沒有次數限制。",
                        fontSize = 12.5.sp, color = c.soft, modifier = Modifier.padding(top = 10.dp))

                    Section("自動加步數", "AUTO")
                    CardColumn {
                        SettingRow("用搖桿／路線移動時自動加步數") {
                            AutoWalkSwitch(context).Content()
                        }
                    }

                    // 舊系統提示
                    if (!Steps.gameCanReadHealthConnect()) {
                        Spacer(Modifier.height(12.dp))
                        Notice(
                            "提醒",
                            "你的系統是 Android ${Build.VERSION.RELEASE}；其他 App 要 Android 14 以上才能把步數來源設成 Health Connect。步數有寫進去，但其他 App 可能讀不到。",
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(120.dp))
    }
}

@Composable
private fun Notice(title: String, text: String) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    Spacer(Modifier.height(20.dp))
    Column(Modifier.fillMaxWidth().then(card(c, shapes)).padding(18.dp)) {
        Title(title, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        Body(text, fontSize = 14.sp, color = c.soft)
    }
}

@Composable
private fun QuickAdd(text: String, modifier: Modifier, busy: Boolean, onClick: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val bg = if (c.cartoon) Modifier.mBox(c, shapes, c.a3, 14.dp, seed = text.hashCode())
        else Modifier.background(c.surface, RoundedCornerShape(16.dp)).border(1.dp, c.line, RoundedCornerShape(16.dp))
    Box(
        modifier.height(58.dp).then(bg).clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Body(text, 18.sp, color = if (c.cartoon) c.onAccent else c.ink, weight = FontWeight.Medium)
    }
}

/** 卡片底：卡通風格用手繪框，否則用圓角底色 */
private fun card(c: JaltenixColors, s: JaltenixShapes): Modifier =
    if (c.cartoon) Modifier.mBox(c, s, radius = 18.dp, seed = 77)
    else Modifier.background(c.surface, RoundedCornerShape(18.dp))
