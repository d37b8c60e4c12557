/*
 * Checks QuickPickActivity in coordinate mode, using helpers from QuickPickTestBase to open the
 * activity and read started services. Picking a saved place must start the service with that
 * place's latitude. A new intent that asks for route mode must switch the same activity to route
 * mode, and cancelling then finishes it.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.jaltenix.gpscontroller.MockServiceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Coordinate mode focuses its text box, whose blinking cursor outlives the test: alone in its class. */
@RunWith(RobolectricTestRunner::class)
class QuickPickCoordTest : QuickPickTestBase() {
    @Test fun savedPlacePickCancelAndNewIntentSwitchingMode() {
        AppState(app).addPlace("公司", 25.05, 121.55)
        // A fresh desktop command time lets the pick pass the licence check without an account.
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        open(QuickPickActivity.MODE_COORD).use { scenario ->
            tap("★ 收藏")
            compose.waitUntil(3_000) { compose.onAllNodesWithText("公司", substring = true).fetchSemanticsNodes().isNotEmpty() }
            tap("公司")
            // Waits up to 3 s for the pick to start the service, then checks the lat extra it
            // carried.
            compose.waitUntil(3_000) { shadowOf(app).peekNextStartedService() != null }
            assertEquals(25.05, nextServiceAction().getDoubleExtra("lat", 0.0), 0.0)
        }
        open(QuickPickActivity.MODE_COORD).use { scenario ->
            scenario.onActivity {
                // Sends the new intent to the running activity, which must switch mode without
                // restarting.
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it,
                    Intent().putExtra(QuickPickActivity.EXTRA_MODE, QuickPickActivity.MODE_ROUTE))
                assertEquals(QuickPickActivity.MODE_ROUTE, it.mode)
            }
            compose.waitForIdle()
            compose.onAllNodesWithText("走收藏的路徑", substring = true)[0].assertExists()
            compose.onAllNodesWithText("取消")[0].performClick(); compose.waitForIdle()
            // Two cancel taps are needed before the activity finishes.
            compose.onAllNodesWithText("取消")[0].performClick(); compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
