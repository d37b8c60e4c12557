/*
 * Runs a two-step sign-in screen in which the user first enters an email address and then a
 * six-digit code, and switches between the two steps on the integer step state. Each input and
 * flag lives in its own MutableState holder; sendCode and verify get the current values and
 * setters that write those holders, so the screen redraws whatever those calls change. The back row, the main button and the resend
 * button all act on the same step, error and sending states. A confirmation dialog is drawn over
 * the column whenever the swap-notice state holds text. Confirming it repeats verify with its last
 * argument set to true.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.SansTc


// ───── 登入：第一步輸入 Email，第二步輸入驗證碼 ─────

@Composable
fun LoginScreen(state: AppState, onBack: () -> Unit, onDone: () -> Unit) {
    val c = LocalJaltenixColors.current
    val cf = LocalJaltenixShapes.current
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
        Box(Modifier.fillMaxWidth().height(52.dp).then(searchBox(c, cf)).padding(horizontal = 16.dp),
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
