/*
 * Starts a phone trial. On success it refreshes the account and then calls onDone; on failure it
 * only shows a toast. Busy is cleared afterwards on both paths.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun startPhoneTrialAndReport(
    ctx: Context,
    state: AppState,
    onDone: () -> Unit,
    busy: MutableState<Boolean>
) {
    when (val result = Account.startPhoneTrial(ctx)) {
        Account.Result.Ok -> {
            state.refreshAccount()
            Toast.makeText(ctx, "已開始試用，可以單獨使用手機了", Toast.LENGTH_LONG).show()
            onDone()
        }
        is Account.Result.Error -> {
            // The trial_expired code gets its own fixed text; any other error shows the result's
            // own message unchanged.
            val msg = if (result.code == "trial_expired") {
                "這支手機的試用已經用完了，可以訂閱後用 Email 登入"
            } else {
                result.message
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }
    busy.value = false
}
