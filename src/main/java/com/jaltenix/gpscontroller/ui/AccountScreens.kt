/*
 * Renders the account and licence screen from the account status held in AppState and offers the
 * actions that fit each status. On first display it asks the state to refresh the account, and it
 * reads the logout reason once. Every section then branches on the same Account.Status value:
 * LoggedOut, NeedsNetwork, Locked or Active. Two local flags, checking and confirmLogout, guard
 * the manual recheck and open the sign-out dialog. fmtDate turns the ISO instants on Active
 * accounts into local calendar dates.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId

@Composable
fun AccountScreen(state: AppState, onBack: () -> Unit, onLogin: () -> Unit) {
    val c = LocalJaltenixColors.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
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
                            // The freshly fetched status replaces the state's account, which
                            // recomposes this screen into the matching branch.
                            state.adoptAccount(Account.current(ctx))
                            checking = false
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
