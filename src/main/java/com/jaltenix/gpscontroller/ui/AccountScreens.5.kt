/*
 * Shows a blocking dialog for when a trial sent from the computer must be confirmed online before
 * the phone can be used on its own. It reads Account.lastProblem on each composition to choose
 * between server-fault and network wording. Every choice goes back to the caller through its
 * callbacks, and a tap on the dimmed backdrop counts as cancel.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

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
