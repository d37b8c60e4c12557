/*
 * Renders the account and licence screen from the account status held in AppState and offers the
 * actions that fit each status. On first display it asks the state to refresh the account, and it
 * reads the logout reason once. Every section then branches on the same Account.Status value:
 * LoggedOut, NeedsNetwork, Locked or Active. Two local flags, checking and confirmLogout, guard
 * the manual recheck and open the sign-out dialog. fmtDate turns the ISO instants on Active
 * accounts into local calendar dates.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.SansTc
import com.jaltenix.gpscontroller.ui.theme.mBox
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(state: AppState, onBack: () -> Unit, onLogin: () -> Unit) {
    val c = LocalJaltenixColors.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    var confirmLogout by remember { mutableStateOf(false) }
    // The Unit key makes the refresh run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { state.refreshAccount() }
    // Taken once per composition so the reason is shown only on first display.
    val logoutReason = remember { Account.takeLogoutReason(ctx) }
    val account = state.account
    // This flag is only passed to Jaltenix; the status text and buttons below branch on account
    // directly.
    val locked = account is Account.Status.Locked

    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp)
        .verticalScroll(rememberScrollState())) {
        BackRow("設定", onBack)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Jaltenix(c, 62.dp, locked)
            Spacer(Modifier.width(14.dp))
            Column {
                if (c.cartoon) Title("我的帳號", 26.sp)
                else Title("我的帳號", 30.sp, false)
                Body(
                    when (account) {
                        is Account.Status.LoggedOut -> "尚未登入"
                        is Account.Status.NeedsNetwork -> "需要連網確認"
                        is Account.Status.Locked -> account.reason
                        is Account.Status.Active ->
                            if (account.kind == Account.Kind.TRIAL) "試用中"
                            else Account.maskEmail(account.email ?: "")
                    },
                    14.sp, c.soft
                )
            }
        }
        Section("授權", "LICENSE")
        CardColumn {
            SettingRow("接電腦使用", "跟著電腦的訂閱")
            Divider()
            // Only Active gets the standalone-use details; every other status collapses to the
            // single "needs login" row.
            when (account) {
                is Account.Status.Active -> {
                    SettingRow("單獨使用", if (account.kind == Account.Kind.TRIAL) "試用" else "已登入")
                    Divider()
                    // Date precedence: a trial shows validUntil, an account with renewsAt shows
                    // the renewal date, and anything else shows displayUntil, falling back to
                    // validUntil when it is null.
                    if (account.kind == Account.Kind.TRIAL)
                        SettingRow("試用到", fmtDate(account.validUntil))
                    else if (account.renewsAt != null)
                        SettingRow("下次續約", fmtDate(account.renewsAt))
                    else
                        SettingRow("有效到", fmtDate(account.displayUntil ?: account.validUntil))
                    if (account.kind == Account.Kind.ACCOUNT) {
                        Divider()
                        // Only the plan value "standard" gets a translated label; any other value
                        // is shown as stored.
                        SettingRow("方案", if (account.plan == "standard") "標準方案" else account.plan)
                    }
                }
                else -> SettingRow("單獨使用", "需要登入")
            }
        }
        Spacer(Modifier.height(10.dp))

        when (account) {
            is Account.Status.LoggedOut -> {
                // The reason taken on first display appears only here, above the login choices.
                logoutReason?.let { Body(it, 13.5.sp, c.a1, modifier = Modifier.padding(bottom = 8.dp)) }
                Body(
                    "接上電腦、由電腦控制時不用登入。\n" +
                        "想離開電腦單獨用手機：可以先免費試用 14 天（每支手機一次），" +
                        "或用訂閱的 Email 登入。",
                    13.5.sp, c.soft
                )
                Spacer(Modifier.height(18.dp))
                PhoneTrialButton(state)
                Spacer(Modifier.height(12.dp))
                SecondaryButton("已經訂閱：用 Email 登入", onClick = onLogin)
                Spacer(Modifier.height(12.dp))
                SubscribeButton()
            }
            is Account.Status.NeedsNetwork -> {
                // Token presence is read directly on each composition and picks both the message
                // and whether the extra login buttons appear.
                val hasToken = Account.hasToken(ctx)
                Body(
                    when {
                        // A server problem wins over the token check, so a device without a token
                        // still sees the server message when lastProblem is SERVER.
                        Account.lastProblem == Account.Problem.SERVER ->
                            "伺服器暫時有問題（不是你的網路），會自動重試。\n已經在模擬中的不受影響。"
                        !hasToken -> "電腦送來的試用要連網確認一次，才能單獨使用手機。"
                        else -> "打開 App 時要連網確認一次授權。已經在模擬中的，斷線 6 小時內不受影響。"
                    },
                    13.5.sp, c.soft
                )
                Spacer(Modifier.height(18.dp))
                Cta(if (checking) "確認中…" else "重新確認", onClick = {
                    if (!checking) {
                        checking = true
                        scope.launch {
                            // The freshly checked status replaces the state's account, which
                            // recomposes this screen into the matching branch.
                            checkAccountAndNotify(state, ctx, checkingState)
                        }
                    }
                })
                // Without a token the user can also start a phone trial or log in by email instead
                // of only rechecking.
                if (!hasToken) {
                    Spacer(Modifier.height(12.dp))
                    PhoneTrialButton(state, false)
                    Spacer(Modifier.height(12.dp))
                    SecondaryButton("已經訂閱：用 Email 登入", onClick = onLogin)
                }
            }
            is Account.Status.Locked -> {
                Spacer(Modifier.height(8.dp))
                // Order matters: local login data is reset first, the state is refreshed from it,
                // and only then does navigation go to login.
                Cta("重新登入", onClick = {
                    Account.resetForLogin(ctx)
                    state.refreshAccount()
                    onLogin()
                })
            }
            is Account.Status.Active -> {
                Body(
                    "每個帳號可以登記 1 台電腦＋1 支 iPhone＋1 支 Android。" +
                        "換手機時在新手機登入就會換過去（7 天只能換一次）。",
                    13.sp, c.soft
                )
                Spacer(Modifier.height(18.dp))
                // A trial goes straight to login, while a logged-in account must confirm sign-out
                // through the dialog below.
                SecondaryButton(
                    if (account.kind == Account.Kind.TRIAL) "改用 Email 登入" else "登出這支手機",
                    onClick = {
                        if (account.kind == Account.Kind.TRIAL) onLogin()
                        else confirmLogout = true
                    }
                )
                if (account.kind == Account.Kind.TRIAL) {
                    Spacer(Modifier.height(12.dp))
                    SubscribeButton()
                }
            }
        }

        Spacer(Modifier.height(40.dp))
    }
    // The dialog sits outside the scrolling Column, so the scroll does not move it.
    if (confirmLogout) {
        ConfirmDialog(
            "登出這支手機？",
            "登出後這支手機就不能單獨使用，會空出 Android 的位子給別支手機。",
            "登出",
            { confirmLogout = false },
            {
                // The dialog closes at once, and the refresh inside the coroutine runs only after
                // logoutAccount returns.
                confirmLogout = false
                scope.launch {
                    logoutAccount(state)
                    state.refreshAccount()
                }
            }
        )
    }
}

// ISO instant as a local yyyy/MM/dd date, or a dash when it can't be parsed.
fun fmtDate(iso: String): String = try {
    // The date uses the device zone, so an instant at 20:00 UTC shows as the next day at UTC+8;
    // any parse failure, including malformed input, yields the dash.
    Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate().toString().replace('-', '/')
} catch (_: Throwable) { "—" }

/*
 * Runs a two-step sign-in screen in which the user first enters an email address and then a
 * six-digit code, and switches between the two steps on the integer step state. Each input and
 * flag lives in its own MutableState holder; sendCode and verify get the current values and
 * setters that write those holders, so the screen redraws whatever those calls change. The back row, the main button and the resend
 * button all act on the same step, error and sending states. A confirmation dialog is drawn over
 * the column whenever the swap-notice state holds text. Confirming it repeats verify with its last
 * argument set to true.
 */
// ───── 登入：第一步輸入 Email，第二步輸入驗證碼 ─────

@Composable
fun LoginScreen(state: AppState, onBack: () -> Unit, onDone: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The email field starts from Account.lastEmail(ctx). Because that call sits inside remember,
    // it runs only on first composition, so later recompositions keep what the user typed.
    val emailState = remember { mutableStateOf(Account.lastEmail(ctx)) }
    var email by emailState
    // The holders are kept beside the delegated vars; sendCode and verify write them through the
    // setters they are given, so they change the same state this screen renders.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val stepState = remember { mutableIntStateOf(0) }
    var step by stepState       // 0 = 輸入 Email，1 = 輸入驗證碼
    val sendingState = remember { mutableStateOf(false) }
    // Here sending is a read-only val. It only changes through sendingState inside sendCode or
    // verify, and it switches the main button label to its in-progress text.
    val sending by sendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The dialog below is drawn only while this is non-null. Dismissing it just clears the notice
    // and leaves the screen on the code step, while confirming clears it first and then calls
    // verify again.
    val swapNoticeState = remember { mutableStateOf<String?>(null) }
    var swapNotice by swapNoticeState   // 換裝置提醒，等使用者確認

    // The whole column scrolls, so the buttons stay reachable when the content is taller than the
    // screen.
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 26.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // onBack runs first, then the screen returns to the email step and drops any error, so
            // a return visit starts clean.
            BackRow("") { onBack(); step = 0; error = null }
        }
        Spacer(Modifier.height(10.dp))
        // The cartoon flag picks between a bare, larger figure and a smaller figure inside an
        // arch-shaped panel. The same flag also sets the title size and the tagline below.
        if (c.cartoon) {
            Jaltenix(c, size = 150.dp)
        } else {
            Box(Modifier.width(160.dp).height(200.dp)
                .background(c.a4, RoundedCornerShape(80.dp, 80.dp, 6.dp, 6.dp)),
                contentAlignment = Alignment.BottomCenter) {
                Box(Modifier.padding(bottom = 18.dp)) { Jaltenix(c, size = 104.dp) }
            }
        }
        Spacer(Modifier.height(18.dp))
        Title("Jaltenix", fontSize = if (c.cartoon) 38.sp else 44.sp, c.cartoon)
        if (!c.cartoon) {
            Label("想去哪就去哪", fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
        // The message follows the step. On step 1 it quotes the trimmed email so the user can
        // check the address the code went to.
        Body(if (step == 0)
                (if (c.cartoon) "想去哪就去哪！\n用買的時候那個 Email 登入" else "以購買時的 Email 登入")
            else "如果 ${email.trim()} 有有效的訂閱，\n驗證碼已經寄出（約 1 分鐘內到，也看一下垃圾郵件）。\n一直沒收到：可能不是購買時用的 Email",
            fontSize = 15.sp, color = c.soft, modifier = Modifier.padding(top = 6.dp), align = TextAlign.Center)

        Spacer(Modifier.height(24.dp))
        Box(Modifier.fillMaxWidth().height(52.dp).then(searchBox(c, shapes)).padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart) {
            // The placeholder text is drawn under the text field inside the same box and only
            // while the value is empty, so it disappears as soon as typing starts.
            if (step == 0) {
                if (email.isEmpty()) Body("name@example.com", fontSize = 16.sp, color = c.soft)
                // Every edit is trimmed, so leading or trailing spaces can never be typed, and any
                // earlier error is cleared.
                BasicTextField(value = email, onValueChange = { email = it.trim(); error = null },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.ink, fontSize = 16.sp, fontFamily = SansTc),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            } else {
                if (code.isEmpty()) Body("6 位數驗證碼", fontSize = 16.sp, color = c.soft, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
                // Only digits are kept and only the first six. For example, pasting "12a 3456789"
                // yields "123456". Each edit also clears the error.
                BasicTextField(value = code, onValueChange = { v -> code = v.filter(Char::isDigit).take(6); error = null },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.ink, fontSize = 22.sp, fontFamily = SansTc, letterSpacing = 6.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
            }
        }

        // The error line takes space only while an error is set.
        error?.let { Body(it, color = c.a1, fontSize = 13.5.sp, modifier = Modifier.padding(top = 10.dp), align = TextAlign.Center) }

        Spacer(Modifier.height(14.dp))
        // The email step passes false as the last argument to sendCode, while the resend button on
        // the code step passes true. Both share the same state holders.
        if (step == 0) {
            // 第一步：寄驗證碼給 Email。
            Cta(if (sending) "寄送中…" else if (c.cartoon) "寄驗證碼給我 →" else "寄 送 驗 證 碼",
                onClick = { sendCode(scope, sending, { sendingState.value = it }, ctx, email, { error = it }, false, { step = it }, { code = "" }) })
            Spacer(Modifier.height(14.dp))
            Body("還沒有訂閱？可以先在「我的帳號」免費試用 14 天（每支手機一次）",
                fontSize = 13.sp, color = c.soft, align = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            SubscribeButton()
        } else {
            // 第二步：驗證碼 → 登入。
            Cta(if (sending) "確認中…" else "登入 →",
                onClick = { verify(scope, sending, { sendingState.value = it }, ctx, email, code, { error = it }, false, state, { swapNotice = it }, onDone) })
            // The resend button sits below the login button and calls sendCode again with the
            // current email. The step holder is passed as well, so sendCode can change the step.
            Spacer(Modifier.height(12.dp))
            // 收不到驗證碼時可以重寄。
            SecondaryButton("重新寄送", onClick = { sendCode(scope, sending, { sendingState.value = it }, ctx, email, { error = it }, true, { step = it }, { code = "" }) })
        }
        Spacer(Modifier.height(40.dp))
    }

    // 登入會換到這支手機時，先讓使用者確認。
    swapNotice?.let { notice ->
        ConfirmDialog(
            title = "換成這支手機？",
            message = "$notice\n\n換過來後，舊手機就不能單獨使用。7 天內只能換一次。",
            confirmLabel = "換成這支",
            onDismiss = { swapNotice = null },
            onConfirm = {
                swapNotice = null
                verify(scope, sending, { sendingState.value = it }, ctx, email, code, { error = it }, true, state, { swapNotice = it }, onDone)
            })
    }
}

/*
 * Renders the screen shown when the account is locked, with a frightened mascot, the lock reason
 * and two actions. The reason text sets the wording and which web page the primary button opens: a
 * paused subscription goes to a billing portal, and any other reason goes to the renewal site. The
 * card frame and the extra farewell heading depend on whether the cartoon theme is active.
 */
// ──────────────────────────────────────────────────────────────────────────
// 過期鎖定畫面（暫停訂閱同畫面，文案依 reason 區分）
// ──────────────────────────────────────────────────────────────────────────
@Composable
fun LockScreen(state: AppState, onBack: () -> Unit, onLogin: () -> Unit) {
    val c = LocalJaltenixColors.current; val shape = LocalJaltenixShapes.current; val ctx = LocalContext.current
    // A safe cast, so any status other than Locked gives null, and the reason falls back to the
    // default text.
    val st = state.account as? Account.Status.Locked
    val reason = st?.reason ?: "授權已失效"
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth()) { BackRow("", onBack) }
        Spacer(Modifier.height(30.dp))
        Jaltenix(c, if (c.cartoon) 160.dp else 120.dp, face = MascotFace.STARE)
        Spacer(Modifier.height(20.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (c.cartoon) Modifier.mBox(c, shape, radius = 20.dp, seed = 61) else Modifier)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the non-cartoon theme gets the large farewell heading; the `else Unit` just
            // completes the if expression.
            if (!c.cartoon) Title("下次見", 36.sp, false) else Unit
            Title(reason, if (c.cartoon) 24.sp else 16.sp, c.cartoon)
            Spacer(Modifier.height(8.dp))
            Body(
                "模擬定位已經自動停止，手機已回到真實位置。\n接電腦使用不受影響。",
                fontSize = 15.sp, color = c.soft, align = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))
            // Paused is detected by a substring match on the reason, so the fallback reason never
            // counts as paused.
            val isPaused = reason.contains("暫停")
            // 暫停訂閱開帳單 portal，其餘開官網續訂；無法開啟時靜默略過
            Cta(if (isPaused) (if (c.cartoon) "恢復訂閱 →" else "恢復訂閱") else (if (c.cartoon) "續訂 →" else "續 訂"), onClick = {
                val url = if (isPaused) "https://polar.sh/example-org/portal" else "https://app.example/"
                try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
            })
            Spacer(Modifier.height(10.dp))
            val didRestore = if (isPaused) "已恢復，重新登入" else "已續訂，重新登入"
            // Stored login data is reset first so that refreshAccount reads the reset status
            // before onLogin navigates away.
            SecondaryButton(didRestore, onClick = { Account.resetForLogin(ctx); state.refreshAccount(); onLogin() })
        }
    }
}

/*
 * Shows the account gate as an overlay. One composable switches on the gate kind and shows a
 * sign-in card, a network or server-problem dialog, or no UI while it fires the lock callback.
 * Buttons only forward to the caller's callbacks, so this code changes no state itself. It reads
 * Account's token, its last problem and any logout reason. For the network gate, the missing-token
 * check comes before the server-problem check.
 */
// Picks the sign-in content for each AppState.Gate value.
@Composable
fun GateDialog(
    state: AppState,
    gate: AppState.Gate,
    onLogin: () -> Unit,
    onLock: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    // Each branch emits different content, and the LOCKED branch emits no visible UI.
    when (gate) {
        AppState.Gate.LOGIN -> {
            val c = LocalJaltenixColors.current
            val shapes = LocalJaltenixShapes.current
            // A full-screen scrim at 40% black sits behind the card, and a tap on the scrim
            // outside the card calls onDismiss.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    // 點背景即關閉
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.padding(24.dp).fillMaxWidth()
                        .let {
                            // With the cartoon look, the card uses the themed box with radius
                            // 20dp and seed 53. Otherwise it is a plain surface with 22dp rounded
                            // corners.
                            if (c.cartoon) it.mBox(c, shapes, radius = 20.dp, seed = 53)
                            else it.background(c.surface, RoundedCornerShape(22.dp))
                        }
                        .clickable(enabled = false) {} // 不穿透背景
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Title("單獨使用手機", 22.sp)
                    Spacer(Modifier.height(8.dp))
                    // 有登出原因時先顯示
                    val ctx = LocalContext.current
                    // The logout reason appears in accent colour above the explanation, but only
                    // when peekLogoutReason returns non-null.
                    Account.peekLogoutReason(ctx)?.let { msg ->
                        Body(msg, 14.sp, c.a1, modifier = Modifier.padding(bottom = 6.dp))
                    }
                    Body(
                        "接電腦、由電腦控制時不用登入。\n" +
                        "想直接在手機上操作：先免費試用 14 天（每支手機一次），" +
                        "或用訂閱的 Email 登入。",
                        14.sp, c.soft
                    )

                    Spacer(Modifier.height(18.dp))
                    // The trial button and Cancel both call onDismiss, and only the Email button
                    // calls onLogin.
                    PhoneTrialButton(state, onTrialStarted = onDismiss)
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("已經訂閱：用 Email 登入", onClick = onLogin)
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("取消", onClick = onDismiss)
                }
            }
        }
        AppState.Gate.NETWORK -> {
            // Without a stored token, the pending-push gate takes over even when the last problem
            // was the server.
            if (!Account.hasToken(LocalContext.current)) {
                PendingPushGate(state, onLogin, onRetry, onDismiss)
            } else {
                // 伺服器暫時有問題時不是用戶的網路，不叫他連網
                if (Account.lastProblem == Account.Problem.SERVER) {
                    // Both dialogs pass onDismiss and onRetry in the same order and differ only in
                    // their text.
                    ConfirmDialog(
                        "伺服器暫時有問題",
                        "不是你的網路：伺服器暫時沒辦法確認授權，會自動重試，也可以稍後按「重試」。" +
                            "已經在模擬中的不受影響。",
                        "重試",
                        onDismiss,
                        onRetry
                    )
                } else {
                    // 其他情況才叫他連網
                    ConfirmDialog(
                        "需要網路連線",
                        "要連網確認一次授權才能開始模擬（已經在模擬中的，斷線 6 小時內不受影響）。",
                        "重試", onDismiss, onRetry
                    )
                }
            }
        }
        AppState.Gate.LOCKED -> {
            // Because the key is Unit, onLock runs once each time this branch enters composition,
            // not on every recomposition.
            LaunchedEffect(Unit) { onLock() }
        }
    }
}

/*
 * Shows a blocking dialog for when a trial sent from the computer must be confirmed online before
 * the phone can be used on its own. It reads Account.lastProblem on each composition to choose
 * between server-fault and network wording. Every choice goes back to the caller through its
 * callbacks, and a tap on the dimmed backdrop counts as cancel.
 */
@Composable
fun PendingPushGate(state: AppState, onEmailSignIn: () -> Unit, onRetry: () -> Unit, onCancel: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    // 伺服器異常 ≠ 使用者網路問題——標題／說明依 lastProblem 區分語氣。
    val server = Account.lastProblem == Account.Problem.SERVER
    // The full-screen translucent black layer dims the app behind it and turns any tap outside the
    // card into onCancel.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { onCancel() },
        contentAlignment = Alignment.Center) {
        // The cartoon theme builds the card shell with mBox and a fixed seed. Other themes get a
        // plain rounded surface.
        val shellMod = if (c.cartoon)
            Modifier.mBox(c, shapes, radius = 20.dp, seed = 53)
        else
            Modifier.background(c.surface, RoundedCornerShape(22.dp))
        // 卡片本身吃掉點擊，避免點到背景而取消
        Column(Modifier.padding(24.dp).fillMaxWidth().then(shellMod).clickable(enabled = false) {}.padding(20.dp)) {
            // The title and the first body sentence branch on the same flag. SERVER gives the
            // server wording, and any other value gives the network wording.
            Title(if (server) "伺服器暫時有問題" else "需要網路連線", 22.sp)
            Spacer(Modifier.height(8.dp))
            Body(
                "${if (server) "不是你的網路：伺服器暫時沒辦法確認電腦送來的試用，會自動重試。" else "電腦送來的試用要連網確認一次，才能單獨使用手機。"}\n" +
                    "也可以改用手機自己的免費試用（每支手機一次），或用訂閱的 Email 登入。",
                14.sp,
                c.soft
            )
            Spacer(Modifier.height(18.dp))
            Cta("重試", onClick = onRetry)
            Spacer(Modifier.height(10.dp))
            // PhoneTrialButton receives state, false and onCancel, and offers the phone's own
            // one-time trial as a third route.
            PhoneTrialButton(state, false, onCancel)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("已經訂閱：用 Email 登入", onClick = onEmailSignIn)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("取消", onClick = onCancel)
        }
    }
}

/*
 * Shows a modal confirmation dialog over a dimmed full-screen backdrop, with a title, body text, a
 * primary confirm button and a secondary cancel button. Tapping the backdrop or the cancel button
 * calls onDismiss, and only the primary button calls onConfirm.
 */
@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = LocalJaltenixColors.current
    val s = LocalJaltenixShapes.current
    // The backdrop colour is ARGB 0x66000000, which is black at 102/255 (about 40%) opacity. Its
    // clickable makes a tap on the dimmed area dismiss the dialog through onDismiss.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss), Alignment.Center) {
        // Modifier order matters: the 24dp padding insets the card from the screen edges before
        // its background is drawn, and the last 20dp padding spaces the content inside that
        // background. The cartoon flag picks mBox over a plain 22dp rounded surface.
        Column(
            Modifier.padding(24.dp).fillMaxWidth().then(if (c.cartoon) Modifier.mBox(c, s, radius = 20.dp, seed = 53) else Modifier.background(c.surface, RoundedCornerShape(22.dp))).clickable(enabled = false) { }.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Title(title, fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            Body(message, fontSize = 14.sp, color = c.soft)
            Spacer(Modifier.height(18.dp))
            Cta(confirmLabel, onClick = onConfirm)
            Spacer(Modifier.height(10.dp))
            // The cancel button uses the same onDismiss callback as a backdrop tap.
            SecondaryButton("取消", onClick = onDismiss)
        }
    }
}

/*
 * Both actions check their input locally, set the busy flag and launch a coroutine that calls
 * Account, then map its result onto the screen's callbacks: step, error text, seat-taken prompt or
 * completion. sendCode moves the screen to step 1 on success, and stepBackOrDone returns from step
 * 1 to step 0 or otherwise finishes. The busy flag keeps requests from overlapping and is cleared
 * only after a result has been handled.
 */
// Send-code and verify actions of the login screen and its step-back handler.
fun sendCode(
    scope: CoroutineScope, busy: Boolean, setBusy: (Boolean) -> Unit,
    context: Context, email: String, setError: (String?) -> Unit, again: Boolean,
    setStep: (Int) -> Unit, resetCode: () -> Unit,
) {
    // busy is the value the caller read before this call, so a second tap while a request is
    // running sends nothing.
    if (busy) return
    if (!email.contains('@') || !email.substringAfter('@').contains('.')) {
        setError("Email 格式不正確"); return
    }
    setBusy(true); setError(null)   // clear any stale error before this send
    scope.launch {
        when (val r = Account.requestCode(email)) {
            Account.Result.Ok -> {
                if (again) Toast.makeText(context, "已重新寄送", Toast.LENGTH_SHORT).show()
                // The step advances and the typed code is reset only on Ok, so an error leaves the
                // user on the current step.
                setStep(1)
                resetCode()
            }
            is Account.Result.SeatTaken -> {}
            is Account.Result.Cooldown -> {}
            is Account.Result.Error -> setError(
                when (r.code) {
                    // The server's own message is preferred when it sends one
                    "rate_limited" -> if (r.message.isBlank()) "寄太多次了，請稍後再試" else r.message
                    "email_send_failed" -> "寄信服務暫時異常（不是你的網路），請稍後再試"
                    "timestamp_out_of_window", "clock_skew" -> "手機時間不正確，請到系統設定開啟「自動設定時間」後再試"
                    else -> r.message
                }
            )
        }
        // This runs after every branch, so busy is released after a success or a failure.
        setBusy(false)
    }
}

fun verify(
    scope: CoroutineScope, busy: Boolean, setBusy: (Boolean) -> Unit,
    context: Context, email: String, code: String,
    setError: (String?) -> Unit, replace: Boolean,
    appState: AppState, setSeatTaken: (String) -> Unit, onDone: () -> Unit,
) {
    if (busy) return
    // Only the length is checked here, not whether the characters are digits.
    if (code.length != 6) { setError("請輸入 6 位數驗證碼"); return }
    setBusy(true); setError(null)   // clear any stale error before this verify
    scope.launch {
        when (val r = Account.verify(context, email, code, replace)) {
            Account.Result.Ok -> { appState.refreshAccount(); Toast.makeText(context, "登入成功", Toast.LENGTH_SHORT).show(); onDone() }
            is Account.Result.SeatTaken -> setSeatTaken(r.message)
            is Account.Result.Cooldown -> setError("7 天內只能換一次手機，" + fmtDate(r.retryAfter) + " 之後才能換到這支。")
            is Account.Result.Error -> setError(
                when (r.code) {
                    "code_expired" -> "驗證碼已過期，請重新寄送"
                    "timestamp_out_of_window", "clock_skew" -> "手機時間不正確，請到系統設定開啟「自動設定時間」後再試"
                    "invalid_code" -> "驗證碼錯誤"
                    "no_subscription" -> "這個 Email 沒有有效的訂閱"
                    "subscription_expired" -> "訂閱已到期，請續訂後再登入"
                    else -> r.message
                }
            )
        }
        setBusy(false)
    }
}

/**
 * On step 1 this goes back to step 0 and drops any error; on any other step it calls onDone.
 */
private fun stepBackOrDone(step: Int, setStep: (Int) -> Unit, setError: (String?) -> Unit, onDone: () -> Unit) =
    if (step == 1) { setStep(0); setError(null) } else onDone()

/*
 * Builds two account buttons, each drawn as a Cta or a SecondaryButton depending on primary. The
 * trial button keeps a local busy flag that blocks repeat taps until startPhoneTrialAndReport
 * clears it through the state holder it receives. The subscribe button opens the subscription flow and shows a
 * note beneath it.
 */
/**
 * 14-day trial button. Shows "開通中…" and ignores further clicks while the trial is being
 * started, then hands [onTrialStarted] to the start routine.
 */
@Composable
fun PhoneTrialButton(
    state: AppState,
    primary: Boolean = true,
    onTrialStarted: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val label = if (busy) "開通中…" else "免費試用 14 天"
    // Keyed on everything the lambda captures, so a new scope, context, state or callback yields a
    // fresh lambda; busy is read through Compose state, so it needs no key.
    val onClick = remember(scope, ctx, state, onTrialStarted) {
        {
            if (!busy) {
                // Setting busy before launching means a second tap before the coroutine runs is
                // ignored.
                busy = true
                scope.launch { startPhoneTrialAndReport(ctx, state, onTrialStarted, busyState) }
            }
        }
    }
    if (primary) Cta(label, onClick = onClick) else SecondaryButton(label, onClick = onClick)
}

/** Paid upgrade button; opens the subscribe flow. */
@Composable
fun SubscribeButton(primary: Boolean = false) {
    val c = LocalJaltenixColors.current
    val ctx = LocalContext.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // This handler is recreated on each recomposition, unlike the remembered trial handler.
        val onClick = { Account.openSubscribe(ctx) }
        if (primary) Cta("訂閱（限時首月半價）", onClick = onClick) else SecondaryButton("訂閱（限時首月半價）", onClick = onClick)
        Body(
            "付款後用付款時填的 Email 登入就能用（手機和電腦都可以）",
            fontSize = 12.sp,
            color = c.soft,
            modifier = Modifier.padding(top = 6.dp),
            align = TextAlign.Center,
        )
    }
}
