/*
 * Both actions check their input locally, set the busy flag and launch a coroutine that calls
 * Account, then map its result onto the screen's callbacks: step, error text, seat-taken prompt or
 * completion. sendCode moves the screen to step 1 on success, and stepBackOrDone returns from step
 * 1 to step 0 or otherwise finishes. The busy flag keeps requests from overlapping and is cleared
 * only after a result has been handled.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Send-code and verify actions of the login screen and its step-back handler.
// fmtDate is declared with the rest of the login-screen code.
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
