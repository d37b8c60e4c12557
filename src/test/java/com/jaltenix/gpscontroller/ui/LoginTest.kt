/*
 * Drives the login, trial, recheck, network-gate and log-out flows of the account screens against
 * the AccountServer stub. Each UI test runs show, which keeps the ActivityController so down can
 * blank the content and run the activity through pause, stop and destroy. Because effects run on a
 * StandardTestDispatcher, results of server calls arrive asynchronously. Tests therefore poll with
 * await or with ShadowToast inside waitUntil, not right after a tap. Persisted account state is
 * seeded directly in the jaltenix_account preferences, and the outcome is checked through Account
 * and AppState.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.stubs.AccountServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The account screens' buttons against the account-server stand-in: email login, phone trial,
 * recheck, the network gate, log out. Effects run on a test dispatcher, so what follows a server call
 * comes back to the main thread as it does in the app.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = AccountServer(0)
    /**
     * Null until show runs, so down skips the activity teardown in a test that never shows a
     * screen.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    @Before fun up() { System.setProperty("jaltenix.api.base", server.base()) }

    /** Emptied first, so no text cursor of a test blinks on and keeps the next one busy. */
    @After fun down() {
        activity?.get()?.setContent { }; compose.waitForIdle()
        // Lifecycle steps run in order: pause, then stop, then destroy.
        activity?.pause()?.stop()?.destroy(); server.close(); System.clearProperty("jaltenix.api.base")
    }

    private fun show(content: @Composable (AppState) -> Unit): AppState {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val state = AppState(activity!!.get())
        activity!!.get().setContent { content(state) }
        compose.waitForIdle()
        return state
    }

    private fun tap(text: String) { compose.onAllNodesWithText(text)[0].performClick(); compose.waitForIdle() }
    /**
     * Replaces the text of the node that accepts text input; the single-node lookup fails if no
     * such field or more than one is on screen.
     */
    private fun type(text: String) { compose.onNode(hasSetTextAction()).performTextReplacement(text); compose.waitForIdle() }
    /**
     * Polls for up to 5000 ms until some node contains the text, and fails the test on timeout.
     */
    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun emailLoginSendsTheCodeThenShowsTheRefusal() {
        var done = false
        show { s -> LoginScreen(s, onBack = {}, onDone = { done = true }) }
        // An address without @ is refused before any code is sent.
        type("nobody"); tap("寄驗證碼給我 →")
        await("Email 格式不正確")
        type("me@example.com"); tap("寄驗證碼給我 →")
        await("如果 me@example.com 有有效的訂閱")
        // Tapping login with no code typed asks for the 6-digit code instead of calling the
        // server.
        tap("登入 →"); await("請輸入 6 位數驗證碼")
        // The server refuses this code, so the error text must appear and no login happens.
        type("12a 3456789"); tap("登入 →")
        await("驗證碼錯誤")
        tap("重新寄送")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "已重新寄送" }
        assertFalse(done)
        // After the refused code the account stays logged out, yet the typed email is still
        // remembered.
        assertEquals(Account.Status.LoggedOut, Account.status(app))
        assertEquals("me@example.com", Account.lastEmail(app))
    }

    @Test fun phoneTrialButtonShowsTheServersRefusal() {
        show { s -> AccountScreen(s, {}, {}) }
        tap("免費試用 14 天")
        // The stub refuses the trial, and the refusal arrives as a toast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "這支手機目前不能開通試用" }
        await("免費試用 14 天")                                          // busy cleared
        // A refused trial must not leave a token behind.
        assertFalse(Account.hasToken(app))
    }

    @Test fun networkGateOffersRetryAndAPendingDesktopTrialOffersTheOtherWays() {
        val prefs = app.getSharedPreferences("jaltenix_account", 0)
        prefs.edit().putString("token", "t").commit()
        // lastProblem is set by hand so the NETWORK gate has a cause to show.
        Account.lastProblem = Account.Problem.NETWORK
        var retried = false
        // The third callback is the retry action, which the 重試 button must invoke.
        show { s -> GateDialog(s, AppState.Gate.NETWORK, {}, {}, { retried = true }, {}) }
        await("要連網確認一次授權")
        tap("重試"); assertTrue(retried)
        // With only a pending_token and no token, the same gate shows the desktop-trial text and
        // offers email login as another way.
        prefs.edit().remove("token").putString("pending_token", "p").commit()
        show { s -> GateDialog(s, AppState.Gate.NETWORK, {}, {}, {}, {}) }
        await("電腦送來的試用要連網確認一次")
        compose.onAllNodesWithText("已經訂閱：用 Email 登入")[0].assertExists()
    }

    @Test fun logOutAndTheResumeCheckDropTheRefusedTokenAndARecheckOfflineSaysSo() = runBlocking {
        val prefs = app.getSharedPreferences("jaltenix_account", 0)
        prefs.edit().putString("token", "t").commit()
        val state = AppState(app)
        // A stored token that no server has confirmed yet reads as NeedsNetwork.
        assertEquals(Account.Status.NeedsNetwork, state.account)
        // The stub refuses token t, so the resume tick logs out and stores a logout reason that
        // can be peeked.
        state.accountTick(resumed = true)                                // the heartbeat on coming back
        assertEquals(Account.Status.LoggedOut, state.account)
        assertEquals("授權已失效，請重新登入", Account.peekLogoutReason(app))
        prefs.edit().putString("token", "t2").commit()
        // logout must clear the token and move the status to LoggedOut.
        state.logout()
        assertFalse(Account.hasToken(app))
        assertEquals(Account.Status.LoggedOut, state.account)
        // the account screen's recheck while offline; it comes last, as its heartbeat would put off the resume check
        prefs.edit().putString("token", "t3").commit(); server.close()
        show { s -> AccountScreen(s, {}, {}) }
        tap("重新確認")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "連不上網路，請確認網路後再試" }
        await("重新確認")                                                // busy cleared
    }
}
