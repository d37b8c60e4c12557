/*
 * Exercises Account against an AccountServer created for each test, with jaltenix.api.base
 * pointing at it and cleared afterwards. State is set by writing the jaltenix_account preferences
 * directly and read back through status, stopReason and the logout-reason calls. toResult and
 * maskEmail are checked as plain mappings from input to output.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.stubs.AccountServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: AccountServer

    @Before fun start() {
        server = AccountServer(0)
        System.setProperty("jaltenix.api.base", server.base())
    }

    @After fun stop() { server.close(); System.clearProperty("jaltenix.api.base") }

    private fun prefs() = ctx.getSharedPreferences("jaltenix_account", Context.MODE_PRIVATE)

    @Test fun heartbeatOfARefusedTokenLogsOutWithTheReason() = runBlocking {
        // A token alone, with no check recorded, reads as NeedsNetwork until a heartbeat runs.
        prefs().edit().putString("token", "t").commit()
        assertEquals(Account.Status.NeedsNetwork, Account.status(ctx))
        // The server refuses the token, so heartbeat logs out and records the reason.
        Account.heartbeat(ctx)
        assertEquals(Account.Status.LoggedOut, Account.status(ctx))
        assertEquals("授權已失效，請重新登入", Account.stopReason(ctx))
        // takeLogoutReason consumes the reason, so the following peek returns null.
        assertEquals("授權已失效，請重新登入", Account.takeLogoutReason(ctx))
        assertNull(Account.peekLogoutReason(ctx))
        // The refused attempt still counts: no heartbeat is due straight after, and the last
        // attempt is under a minute old.
        assertFalse(Account.heartbeatDue())
        assertTrue(Account.sinceLastAttemptMs() < 60_000L)
    }

    @Test fun desktopTrialTokenRejectedByTheServerLeavesTheDeviceLoggedOut() {
        // The server rejects this trial token, so the device stays logged out with no token
        // stored.
        val rejected = Account.acceptTrialToken(ctx, JSONObject().put("device_token", "abc"))
        assertEquals("rejected", rejected.getString("status"))
        assertEquals(Account.Status.LoggedOut, Account.status(ctx))
        assertFalse(Account.hasToken(ctx))
    }

    @Test fun repliesMapToResults() {
        // The third Resp argument says whether a body was parsed; a null body becomes an empty
        // object with false.
        fun resp(code: Int, body: String?) = Account.Resp(code, body?.let { JSONObject(it) } ?: JSONObject(), body != null)
        assertEquals(Account.Result.Ok, Account.toResult(resp(200, "{}")))
        // A 409 seat_taken keeps the server's message.
        val seat = Account.toResult(resp(409, """{"error":"seat_taken","message":"已有別支手機"}"""))
        assertTrue(seat is Account.Result.SeatTaken && seat.message == "已有別支手機")
        val cool = Account.toResult(resp(429, """{"error":"cooldown","retry_after":"2026-12-25T00:00:00Z"}"""))
        assertEquals("2026-12-25T00:00:00Z", (cool as Account.Result.Cooldown).retryAfter)
        // A 5xx, or a 200 without a parsed body, is server_error. A null reply is network, and
        // other error codes such as code_expired pass through.
        assertEquals("server_error", (Account.toResult(resp(502, "{}")) as Account.Result.Error).code)
        assertEquals("server_error", (Account.toResult(resp(200, null)) as Account.Result.Error).code)
        assertEquals("network", (Account.toResult(null) as Account.Result.Error).code)
        assertEquals("code_expired", (Account.toResult(resp(400, """{"error":"code_expired"}""")) as Account.Result.Error).code)
    }

    @Test fun statusFollowsTheStoredState() {
        assertEquals(Account.Status.LoggedOut, Account.status(ctx))
        // A past valid_until with a fresh check locks the account with the trial-ended reason.
        prefs().edit().putString("token", "t").putString("valid_until", "2020-01-01T00:00:00Z")
            .putLong("checked_at", System.currentTimeMillis()).commit()
        assertEquals(Account.Status.Locked("試用已結束"), Account.status(ctx))
        // A stored locked_reason takes precedence and also becomes the stop reason.
        prefs().edit().putString("locked_reason", "訂閱已暫停").commit()
        assertEquals(Account.Status.Locked("訂閱已暫停"), Account.status(ctx))
        assertEquals("訂閱已暫停", Account.stopReason(ctx))
        assertFalse(Account.canSimulate(ctx))
        // resetForLogin clears the stored state back to LoggedOut.
        Account.resetForLogin(ctx)
        assertEquals(Account.Status.LoggedOut, Account.status(ctx))
    }

    @Test fun emailsAreMasked() {
        // Keeps two characters of the local part when it is longer than two, and one otherwise.
        // Text without @ is returned unchanged.
        assertEquals("al***@example.com", Account.maskEmail("alice@example.com"))
        assertEquals("a***@x.tw", Account.maskEmail("ab@x.tw"))
        assertEquals("a***@x.tw", Account.maskEmail("a@x.tw"))
        assertEquals("plain", Account.maskEmail("plain"))
    }
}
