/*
 * Checks the quick picker in route mode and the rules quickTeleport and quickRoute use to decide
 * whether a pick may run. The route test opens the activity through QuickPickTestBase, starts a
 * saved route and inspects the service intent it sends. The rules test calls the pick functions
 * directly with different account states. A string result is the refusal shown to the user; null
 * means the pick went ahead and started the service.
 */
package com.jaltenix.gpscontroller.ui

import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The quick picker over other apps, in coordinate and route modes. */
@RunWith(RobolectricTestRunner::class)
class QuickPickTest : QuickPickTestBase() {
    @Test fun routeModeStartsASavedRouteThroughTheDesktopChannel() {
        AppState(app).addRoute("河濱", listOf(25.0 to 121.5, 25.01 to 121.5))
        // A recent desktop command lets the start pass the licence check, as there is no account
        // here.
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        open(QuickPickActivity.MODE_ROUTE).use {
            expand("河濱")
            tap("飛過去開始")
            compose.waitUntil(3_000) { shadowOf(app).peekNextStartedService() != null }
            val start = nextServiceAction()
            assertEquals(MockLocationService.ACTION_START_ROUTE, start.action)
            // The picker starts the route without looping: true is only the default used if the
            // extra were absent.
            assertEquals(false, start.getBooleanExtra("route_loop", true))
            // The two saved points travel as a JSON array in the route_points extra.
            assertEquals(2, JSONArray(start.getStringExtra("route_points")).length())
        }
    }

    @Test fun pickRulesAppDesktopOrRefusedWithTheReason() = runBlocking {
        val state = AppState(app)
        // With no token and no trial, the refusal points the user to the account screen.
        assertEquals("還沒開始試用或登入：請打開 Jaltenix 的「我的帳號」", quickTeleport(app, state, 25.0, 121.0))
        app.getSharedPreferences("jaltenix_account", 0).edit().putString("token", "t").putString("locked_reason", "訂閱已暫停").commit()
        // A stored locked_reason is put into the refusal text.
        assertEquals("訂閱已暫停，請打開 Jaltenix 查看", quickTeleport(app, state, 25.0, 121.0))
        app.getSharedPreferences("jaltenix_account", 0).edit().remove("locked_reason").commit()
        // A loopback address that refuses connections makes the licence check fail for lack of
        // network.
        System.setProperty("jaltenix.api.base", "http://127.0.0.1:9")
        try { assertEquals("要連上網路確認授權，請連網後再試一次", quickTeleport(app, state, 25.0, 121.0)) }
        finally { System.clearProperty("jaltenix.api.base") }
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()           // the desktop drives: passes
        // null means the route was accepted and a start was sent to the service.
        assertNull(quickRoute(app, state, SavedRoute("r", "r", "", listOf(1.0 to 1.0, 1.01 to 1.0)), false))
        assertEquals(MockLocationService.ACTION_START_ROUTE, nextServiceAction().action)
    }
}
