/*
 * Builds two account buttons, each drawn as a Cta or a SecondaryButton depending on primary. The
 * trial button keeps a local busy flag that blocks repeat taps until startPhoneTrialAndReport
 * clears it through the state holder it receives. The subscribe button opens the subscription flow and shows a
 * note beneath it.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import kotlinx.coroutines.launch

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
