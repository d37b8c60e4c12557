/*
 * Renders the screen shown when the account is locked, with a frightened mascot, the lock reason
 * and two actions. The reason text sets the wording and which web page the primary button opens: a
 * paused subscription goes to a billing portal, and any other reason goes to the renewal site. The
 * card frame and the extra farewell heading depend on whether the cartoon theme is active.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.mBox
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes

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
