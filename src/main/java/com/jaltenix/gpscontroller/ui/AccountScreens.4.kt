/*
 * Shows the account gate as an overlay. One composable switches on the gate kind and shows a
 * sign-in card, a network or server-problem dialog, or no UI while it fires the lock callback.
 * Buttons only forward to the caller's callbacks, so this code changes no state itself. It reads
 * Account's token, its last problem and any logout reason. For the network gate, the missing-token
 * check comes before the server-problem check.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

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
                            // With the cartoon look, the card uses the themed box with elevation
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
