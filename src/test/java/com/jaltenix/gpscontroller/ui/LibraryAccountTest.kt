/*
 * Checks two things: that Library merges incoming places by timestamp and honours deletions, and
 * that the account, lock and gate composables show their texts. The Library check runs on the
 * Application. The screen checks go through show, which builds a fresh ComponentActivity, wraps it
 * in an AppState, sets the given composable as content and waits for the compose rule to go idle.
 * Before each test the AccountServer stub's base address goes into the jaltenix.api.base system
 * property, and it is cleared after, so account calls made during a test reach the stub.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.stubs.AccountServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Library merge, and the account and lock screens. */
@RunWith(RobolectricTestRunner::class)
class LibraryAccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own server, which
     * down closes.
     */
    private val server = AccountServer(0)

    @Before fun up() { System.setProperty("jaltenix.api.base", server.base()) }
    @After fun down() { server.close(); System.clearProperty("jaltenix.api.base") }

    /**
     * The AppState is built on the activity rather than the Application, and it is returned so a
     * test can inspect what the screen changed.
     */
    private fun show(content: @androidx.compose.runtime.Composable (AppState) -> Unit): AppState {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val state = AppState(a)
        a.setContent { content(state) }
        compose.waitForIdle()
        return state
    }

    /**
     * Clicks the first node whose text contains the given text, then waits for recomposition
     * before returning.
     */
    private fun tap(text: String) = repeat(1) { compose.onAllNodesWithText(text, substring = true)[0].performClick(); compose.waitForIdle() }

    @Test fun mergeKeepsTheNewerCopyAndTombstones() {
        val state = AppState(app)
        state.addPlace("舊", 1.0, 2.0)
        val id = state.places().single().id
        // Each payload holds one coords entry that reuses the stored place's id, so merge must
        // settle it against that place rather than add a second one.
        fun incoming(name: String, t: String, deleted: Boolean = false) = JSONObject().put("coords", JSONArray().put(JSONObject()
            .put("id", id).put("name", name).put("updatedAt", t).put("deleted", deleted).put("point", JSONObject().put("lat", 1.0).put("lng", 2.0))))
        // A stamp from 2000 is older than the local copy, so the local name is kept.
        Library.merge(app, incoming("更舊", "2000-01-01T00:00:00Z"))
        assertEquals("舊", state.places().single().name)
        // A stamp from 2999 is newer than any local stamp, so the incoming name replaces the
        // stored one.
        Library.merge(app, incoming("新", "2999-01-01T00:00:00Z"))
        assertEquals("新", state.places().single().name)
        // A later tombstone removes the place, so places() comes back empty rather than showing a
        // deleted entry.
        Library.merge(app, incoming("新", "2999-01-02T00:00:00Z", deleted = true))
        assertTrue(state.places().isEmpty())
        // Adding the same category twice must leave a single entry.
        Library.addCategory(app, Library.Kind.PLACE, "吃"); Library.addCategory(app, Library.Kind.PLACE, "吃")
        assertEquals(listOf("吃"), Library.categories(app, Library.Kind.PLACE))
        val rid = state.addRoute("r", listOf(1.0 to 1.0, 2.0 to 2.0)).id
        // setPoints replaces the route's points: 2 stored points become the 3 given here.
        Library.setPoints(app, rid, listOf(1.0 to 1.0, 1.5 to 1.5, 2.0 to 2.0))
        assertEquals(3, state.routes().single().points.size)
    }

    @Test fun accountScreenShowsTheStatusAndItsChoices() {
        show { s -> AccountScreen(s, {}, {}) }
        compose.onAllNodesWithText("尚未登入")[0].assertExists()
        compose.onAllNodesWithText("免費試用 14 天")[0].assertExists()
        compose.onAllNodesWithText("已經訂閱：用 Email 登入")[0].assertExists()
    }

    @Test fun lockScreenAndGatesShowTheirTexts() {
        // A stored token plus a locked_reason is what makes LockScreen show that reason.
        app.getSharedPreferences("jaltenix_account", 0).edit().putString("token", "t").putString("locked_reason", "訂閱已暫停").commit()
        var login = false
        show { s -> LockScreen(s, onBack = {}, onLogin = { login = true }) }
        compose.onAllNodesWithText("訂閱已暫停")[0].assertExists()
        compose.onAllNodesWithText("恢復訂閱", substring = true)[0].assertExists()
        // The tap is tried at most twice, and only while onLogin has not fired yet.
        repeat(2) { if (!login) tap("已恢復，重新登入") }
        assertTrue(login)
        assertEquals(Account.Status.LoggedOut, Account.status(app))           // reset for the new login
        var locked = false
        // No tap happens before the assert, so the LOCKED gate must call its second callback on
        // its own while composing.
        show { s -> GateDialog(s, AppState.Gate.LOCKED, {}, { locked = true }, {}, {}) }
        assertTrue(locked)
        show { s -> GateDialog(s, AppState.Gate.LOGIN, {}, {}, {}, {}) }
        compose.onAllNodesWithText("單獨使用手機")[0].assertExists()
    }
}
