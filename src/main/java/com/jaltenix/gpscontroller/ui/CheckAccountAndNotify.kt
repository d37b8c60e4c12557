/*
 * Runs an account check and shows a short toast only when it fails while the status needs network.
 * The busy flag is cleared on every path.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun checkAccountAndNotify(state: AppState, ctx: Context, busy: MutableState<Boolean>) {
    val ok = state.checkAccount()
    if (!ok && state.account is Account.Status.NeedsNetwork) {
        Toast.makeText(ctx, Account.problemMessage(), Toast.LENGTH_SHORT).show()
    }
    busy.value = false
}
