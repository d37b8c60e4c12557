/*
 * The phone's own licence: a device token from a phone trial, an email login or a trial sent by
 * the desktop, kept in the "jaltenix_account" preferences with what the account server last said
 * about it. status() works from that stored state alone; the network calls (all signed POSTs made
 * by postAccount) update it. Using the phone on its own needs an Active status; a simulation the
 * phone started is stopped when stopReason() gives a reason. A token sent by the desktop waits as
 * a pending push until the server confirms it.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import com.jaltenix.gpscontroller.BuildConfig
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Account {
    enum class Kind { TRIAL, ACCOUNT }

    sealed class Status {
        object LoggedOut : Status()
        object NeedsNetwork : Status()
        data class Locked(val reason: String) : Status()
        data class Active(
            val kind: Kind,
            val email: String?,
            val plan: String,
            val validUntil: String,
            val renewsAt: String?,
            val displayUntil: String?,
        ) : Status()
    }

    /** Seat taken and cooldown are refusals too, so a caller that only tells Ok from Error covers them. */
    sealed class Result {
        object Ok : Result()
        open class Error(val code: String, val message: String) : Result()
        class SeatTaken(message: String) : Error("seat_taken", message)
        class Cooldown(val retryAfter: String) : Error("cooldown", "7 天內只能換一次手機")
    }

    sealed class PushResult {
        object Ok : PushResult()
        data class Rejected(val message: String) : PushResult()
        object Offline : PushResult()
    }

    enum class Problem { NETWORK, SERVER }

    /** An account-server reply: HTTP status, the JSON body, and whether the body was JSON. */
    data class Resp(val code: Int, val json: JSONObject, val parsed: Boolean)

    /** Heartbeats while logged in come this often. */
    private const val HEARTBEAT_MS = 30 * 60_000L
    /** A status last confirmed longer ago than this needs the network again. */
    private const val OFFLINE_GRACE_MS = 6 * 60 * 60_000L

    private const val PREFS = "jaltenix_account"
    private const val K_TOKEN = "token"
    private const val K_PENDING = "pending_token"
    private const val K_KIND = "kind"
    private const val K_EMAIL = "email"
    private const val K_PLAN = "plan"
    private const val K_VALID_UNTIL = "valid_until"
    private const val K_RENEWS_AT = "renews_at"
    private const val K_DISPLAY_UNTIL = "display_until"
    private const val K_LOCKED = "locked_reason"
    private const val K_CHECKED_AT = "checked_at"
    private const val K_LAST_EMAIL = "last_email"
    private const val K_LOGOUT_REASON = "logout_reason"
    private const val K_DEVICE_ID = "device_id"

    /** Pushes of a desktop-sent token never overlap. */
    val mutex = Mutex()
    /** Set while the service's background heartbeat runs. */
    val bgBeat = AtomicBoolean(false)
    /** What went wrong with the last call to the account server, or null when it answered. */
    @Volatile var lastProblem: Problem? = null
    @Volatile private var lastAttemptAt = 0L

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasToken(c: Context): Boolean = prefs(c).getString(K_TOKEN, null) != null

    fun loggedIn(c: Context): Boolean = hasToken(c) || prefs(c).getString(K_PENDING, null) != null

    fun lastEmail(c: Context): String = prefs(c).getString(K_LAST_EMAIL, "") ?: ""

    /** The licence as last stored, without asking the server. */
    fun status(c: Context, now: Long = System.currentTimeMillis()): Status {
        val p = prefs(c)
        if (!hasToken(c)) return if (p.getString(K_PENDING, null) != null) Status.NeedsNetwork else Status.LoggedOut
        p.getString(K_LOCKED, null)?.let { return Status.Locked(it) }
        val kind = if (p.getString(K_KIND, null) == Kind.ACCOUNT.name) Kind.ACCOUNT else Kind.TRIAL
        val validUntil = p.getString(K_VALID_UNTIL, "") ?: ""
        val until = runCatching { Instant.parse(validUntil).toEpochMilli() }.getOrNull()
        if (until != null && until < now) return Status.Locked(if (kind == Kind.TRIAL) "試用已結束" else "訂閱已到期")
        val checkedAt = p.getLong(K_CHECKED_AT, 0L)
        if (until == null || checkedAt == 0L || now - checkedAt > OFFLINE_GRACE_MS) return Status.NeedsNetwork
        return Status.Active(kind, p.getString(K_EMAIL, null), p.getString(K_PLAN, "") ?: "", validUntil,
            p.getString(K_RENEWS_AT, null), p.getString(K_DISPLAY_UNTIL, null))
    }

    fun canSimulate(c: Context): Boolean = status(c) is Status.Active

    /** Why a simulation the phone started has to stop now, or null while the licence allows it. */
    fun stopReason(c: Context): String? = when (val s = status(c)) {
        is Status.Active -> null
        is Status.Locked -> s.reason
        Status.NeedsNetwork -> "授權需要連網確認"
        Status.LoggedOut -> peekLogoutReason(c) ?: "已登出"
    }

    fun heartbeatDue(): Boolean = lastAttemptAt == 0L || sinceLastAttemptMs() >= HEARTBEAT_MS

    fun sinceLastAttemptMs(): Long =
        if (lastAttemptAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - lastAttemptAt

    fun problemMessage(): String = when (lastProblem) {
        Problem.SERVER -> "伺服器暫時有問題，請稍後再試"
        else -> "連不上網路，請確認網路後再試"
    }

    /** Shows a@… style addresses: the first two letters of the name, then the domain. */
    fun maskEmail(email: String): String {
        val at = email.indexOf('@')
        if (at <= 0) return email
        return email.take(minOf(2, at - 1).coerceAtLeast(1)) + "***" + email.substring(at)
    }

    fun takeLogoutReason(c: Context): String? =
        peekLogoutReason(c)?.also { prefs(c).edit().remove(K_LOGOUT_REASON).apply() }

    fun peekLogoutReason(c: Context): String? = prefs(c).getString(K_LOGOUT_REASON, null)

    /** Drops the stored licence, keeping the last email and the device id, before a new login. */
    fun resetForLogin(c: Context) = clear(c, null)

    fun openSubscribe(c: Context) {
        runCatching {
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun deviceId(c: Context): String {
        val p = prefs(c)
        return p.getString(K_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            p.edit().putString(K_DEVICE_ID, it).apply()
        }
    }

    /** What the desktop program asks the phone about itself (GET /api/device-info). */
    fun deviceInfo(c: Context): JSONObject = JSONObject()
        .put("device_id", deviceId(c))
        .put("platform", "android")
        .put("model", Build.MODEL ?: "")
        .put("app_version", BuildConfig.VERSION_NAME)
        .put("status", when (status(c)) {
            is Status.Active -> "active"
            is Status.Locked -> "locked"
            Status.NeedsNetwork -> "needs_network"
            Status.LoggedOut -> "logged_out"
        })

    /** One call to the account server; a failure to reach it or a broken reply sets [lastProblem]. */
    private suspend fun call(action: String, body: JSONObject): Resp? = withContext(Dispatchers.IO) {
        try {
            postAccount(body, action).also {
                lastProblem = if (it.code >= 500 || !it.parsed) Problem.SERVER else null
            }
        } catch (_: IOException) {
            lastProblem = Problem.NETWORK
            null
        }
    }

    /** Maps a reply onto a Result: Ok for a 2xx JSON reply, else the refusal the server named. */
    fun toResult(r: Resp?): Result {
        if (r == null) return Result.Error("network", problemMessage())
        if (r.code >= 500 || !r.parsed) return Result.Error("server_error", "伺服器暫時有問題，請稍後再試")
        if (r.code in 200..299) return Result.Ok
        val code = r.json.optString("error", "error")
        val message = r.json.optString("message", "")
        return when (code) {
            "seat_taken" -> Result.SeatTaken(message)
            "cooldown" -> Result.Cooldown(r.json.optString("retry_after", ""))
            else -> Result.Error(code, message.ifBlank { "無法完成，請稍後再試（$code）" })
        }
    }

    /** Stores a licence the server granted: token, kind and dates. */
    private fun adopt(c: Context, token: String, j: JSONObject, email: String? = null) {
        prefs(c).edit()
            .putString(K_TOKEN, token)
            .remove(K_PENDING).remove(K_LOCKED)
            .putString(K_KIND, if (j.optString("kind") == "account") Kind.ACCOUNT.name else Kind.TRIAL.name)
            .putString(K_EMAIL, email ?: j.optString("email").ifBlank { null })
            .putString(K_PLAN, j.optString("plan", ""))
            .putString(K_VALID_UNTIL, j.optString("valid_until", ""))
            .putString(K_RENEWS_AT, j.optString("renews_at").ifBlank { null })
            .putString(K_DISPLAY_UNTIL, j.optString("display_until").ifBlank { null })
            .putLong(K_CHECKED_AT, System.currentTimeMillis())
            .apply()
    }

    private fun clear(c: Context, logoutReason: String?) {
        val e = prefs(c).edit()
        listOf(K_TOKEN, K_PENDING, K_KIND, K_EMAIL, K_PLAN, K_VALID_UNTIL, K_RENEWS_AT, K_DISPLAY_UNTIL, K_LOCKED, K_CHECKED_AT)
            .forEach { e.remove(it) }
        if (logoutReason != null) e.putString(K_LOGOUT_REASON, logoutReason)
        e.commit()
    }

    suspend fun requestCode(email: String): Result =
        toResult(call("request-code", JSONObject().put("email", email)))

    suspend fun verify(c: Context, email: String, code: String, replace: Boolean): Result {
        prefs(c).edit().putString(K_LAST_EMAIL, email).apply()
        val r = call("verify", JSONObject().put("email", email).put("code", code)
            .put("device_id", deviceId(c)).put("replace", replace))
        val result = toResult(r)
        val token = r?.json?.optString("token").orEmpty()
        if (result == Result.Ok && token.isNotEmpty()) adopt(c, token, r!!.json, email)
        return if (result == Result.Ok && token.isEmpty()) Result.Error("server_error", "伺服器暫時有問題，請稍後再試") else result
    }

    suspend fun startPhoneTrial(c: Context): Result {
        val r = call("phone-trial", JSONObject().put("device_id", deviceId(c)).put("model", Build.MODEL ?: ""))
        val result = toResult(r)
        val token = r?.json?.optString("token").orEmpty()
        if (result == Result.Ok && token.isNotEmpty()) adopt(c, token, r!!.json)
        return if (result == Result.Ok && token.isEmpty()) Result.Error("server_error", "伺服器暫時有問題，請稍後再試") else result
    }

    /** Asks the server about the stored token (or confirms a pending desktop trial) and stores the answer. */
    suspend fun heartbeat(c: Context) {
        lastAttemptAt = SystemClock.elapsedRealtime()
        val token = prefs(c).getString(K_TOKEN, null)
        if (token == null) {
            if (prefs(c).getString(K_PENDING, null) != null) acceptTrialTokenJob(c.applicationContext)
            return
        }
        val r = call("heartbeat", JSONObject().put("token", token).put("device_id", deviceId(c))) ?: return
        if (r.code >= 500 || !r.parsed) return
        if (r.code in 200..299) { adopt(c, token, r.json); return }
        val message = r.json.optString("message").ifBlank { "授權已失效" }
        when (r.json.optString("error")) {
            "locked", "expired", "paused" -> prefs(c).edit().putString(K_LOCKED, message).apply()
            else -> clear(c, message)
        }
    }

    suspend fun logout(c: Context) {
        prefs(c).getString(K_TOKEN, null)?.let { token ->
            call("logout", JSONObject().put("token", token).put("device_id", deviceId(c)))
        }
        clear(c, null)
    }

    /** Token for the warehouse calls, after a heartbeat when one is due. */
    suspend fun freshToken(c: Context): String? {
        if (hasToken(c) && heartbeatDue()) heartbeat(c)
        return prefs(c).getString(K_TOKEN, null)
    }

    /**
     * The service's minute check, on its worker thread: a heartbeat when one is due (one at a
     * time), then the reason to stop a phone-started simulation, or null.
     */
    fun serviceTick(c: Context): String? {
        if (loggedIn(c) && heartbeatDue() && bgBeat.compareAndSet(false, true)) {
            runBlocking { com.jaltenix.gpscontroller.ui.serviceTick(c.applicationContext) }
        }
        return stopReason(c)
    }

    /** Confirms the pending desktop token with the server; call with [mutex] held. */
    suspend fun verifyPushLocked(c: Context): PushResult {
        val pending = prefs(c).getString(K_PENDING, null)
            ?: return if (hasToken(c)) PushResult.Ok else PushResult.Rejected("沒有待確認的試用")
        lastAttemptAt = SystemClock.elapsedRealtime()
        val r = call("verify-push", JSONObject().put("device_token", pending).put("device_id", deviceId(c)))
        return when (val result = toResult(r)) {
            Result.Ok -> { adopt(c, r!!.json.optString("token").ifBlank { pending }, r.json); PushResult.Ok }
            is Result.Error -> if (r == null || r.code >= 500 || !r.parsed) PushResult.Offline else {
                prefs(c).edit().remove(K_PENDING).apply()
                PushResult.Rejected(result.message)
            }
        }
    }

    /**
     * A trial token the desktop sent (POST /api/device-token): kept as pending, then confirmed
     * with the server for up to 3.5 s; the answer says how far it got.
     */
    fun acceptTrialToken(c: Context, body: JSONObject): JSONObject {
        val app = c.applicationContext
        prefs(app).edit().putString(K_PENDING, body.optString("device_token")).commit()
        val job = CoroutineScope(Dispatchers.IO).async { acceptTrialTokenJob(app) }
        val out = JSONObject().put("ok", true)
        when (val r = runBlocking { awaitPushWithTimeout(job) }) {
            PushResult.Ok -> out.put("status", "active")
            is PushResult.Rejected -> out.put("status", "rejected").put("message", r.message)
            PushResult.Offline, null -> out.put("status", "pending")
        }
        return out
    }
}
