package com.jaltenix.gpscontroller.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The quick picker over other apps, in coordinate and route modes. */
@RunWith(RobolectricTestRunner::class)
class QuickPickTest : QuickPickTestBase() {
    @Test fun routeModeRefusesWithoutLicenceThenGoesThroughTheDesktopChannel() {
        AppState(app).addRoute("河濱", listOf(25.0 to 121.5, 25.01 to 121.5))
        open(QuickPickActivity.MODE_ROUTE).use {
            expand("河濱")
            tap("飛到起點")
            compose.waitUntil(3_000) { ShadowToast.getTextOfLatestToast()?.contains("還沒開始試用或登入") == true }
            MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
            tap("飛到起點")
            compose.waitUntil(3_000) { shadowOf(app).peekNextStartedService() != null }
            val set = nextServiceAction()
            assertEquals(MockLocationService.ACTION_SET_LOCATION, set.action)
            assertEquals(25.0, set.getDoubleExtra("lat", 0.0), 0.0)
        }
        open(QuickPickActivity.MODE_ROUTE).use {
            expand("河濱")
            tap("飛過去開始")
            compose.waitUntil(3_000) { shadowOf(app).peekNextStartedService() != null }
            val start = nextServiceAction()
            assertEquals(MockLocationService.ACTION_START_ROUTE, start.action)
            assertEquals(false, start.getBooleanExtra("route_loop", true))
            assertEquals(2, JSONArray(start.getStringExtra("route_points")).length())
        }
    }

    @Test fun pickRulesAppDesktopOrRefusedWithTheReason() = runBlocking {
        val state = AppState(app)
        assertEquals("還沒開始試用或登入：請打開 Jaltenix 的「我的帳號」", quickTeleport(app, state, 25.0, 121.0))
        app.getSharedPreferences("jaltenix_account", 0).edit().putString("token", "t").putString("locked_reason", "訂閱已暫停").commit()
        assertEquals("訂閱已暫停，請打開 Jaltenix 查看", quickTeleport(app, state, 25.0, 121.0))
        app.getSharedPreferences("jaltenix_account", 0).edit().remove("locked_reason").commit()
        System.setProperty("jaltenix.api.base", "http://127.0.0.1:9")
        try { assertEquals("要連上網路確認授權，請連網後再試一次", quickTeleport(app, state, 25.0, 121.0)) }
        finally { System.clearProperty("jaltenix.api.base") }
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()           // the desktop drives: passes
        assertNull(quickRoute(app, state, SavedRoute("r", "r", "", listOf(1.0 to 1.0, 1.01 to 1.0)), false))
        assertEquals(MockLocationService.ACTION_START_ROUTE, nextServiceAction().action)
    }
}
