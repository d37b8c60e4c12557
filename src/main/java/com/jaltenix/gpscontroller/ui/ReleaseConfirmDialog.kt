/*
 * Asks the user to confirm releasing a claimed item, then releases it in a coroutine on the given
 * scope and toasts the result.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ReleaseConfirmDialog(
    scope: CoroutineScope,
    ctx: Context,
    item: Warehouse.Item,
    releasing: MutableState<Warehouse.Item?>,
    refresh: MutableIntState,
) {
    ConfirmDialog(
        title = "取消認領這朵？",
        message = "位子會空出來給其他會員認領。\n今天已用掉的認領次數不會還回來（之後想再打這朵，可以免費認領回來）。",
        confirmLabel = "取消認領",
        onDismiss = { releasing.value = null },
        onConfirm = {
            releasing.value = null
            scope.launch {
                val ok = Warehouse.release(ctx, item.id)
                if (ok) {
                    Toast.makeText(ctx, "已取消認領", Toast.LENGTH_SHORT).show()
                    // Only a successful release bumps the counter, so a failure leaves the list
                    // unchanged.
                    refresh.intValue++
                } else {
                    Toast.makeText(ctx, "連不上伺服器", Toast.LENGTH_SHORT).show()
                }
            }
        },
    )
}
