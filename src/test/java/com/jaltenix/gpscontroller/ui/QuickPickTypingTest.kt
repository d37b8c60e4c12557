/*
 * Checks the quick picker's coordinate field. Text that is not a coordinate shows an error, a pair
 * typed longitude first is shown swapped, and the fly button then starts MockLocationService with
 * ACTION_SET_LOCATION and the swapped latitude and longitude.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Typing a coordinate into the quick picker (alone in its class: a blinking cursor outlives the test). */
@RunWith(RobolectricTestRunner::class)
class QuickPickTypingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun typedOrSwappedCoordinatesTeleportAndTextWithoutOneIsRejected() {
        // Marks a desktop command as just received, the condition under which StepsTest shows
        // gated actions being let through.
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        ActivityScenario.launch<QuickPickActivity>(Intent(app, QuickPickActivity::class.java)).use {
            val field = compose.onAllNodes(hasSetTextAction())[0]
            field.performTextReplacement("去這裡"); compose.waitForIdle()
            compose.onAllNodesWithText("看不懂這個座標")[0].assertExists()
            field.performTextReplacement("121.5654, 25.0330"); compose.waitForIdle()
            // The typed pair comes back latitude first with five decimals, so the picker has
            // swapped the two values.
            compose.onAllNodesWithText("25.03300, 121.56540")[0].assertExists()
            // Makes up to two attempts. If ACTION_SET_LOCATION is not already at the head of the
            // queue, leading boot intents are discarded, the fly button is tapped, and the test
            // waits until some service start is recorded.
            repeat(2) { if (shadowOf(app).peekNextStartedService()?.action != MockLocationService.ACTION_SET_LOCATION) {
                while (shadowOf(app).peekNextStartedService()?.action == MockLocationService.ACTION_BOOT) shadowOf(app).nextStartedService
                compose.onAllNodesWithText("飛過去")[0].performClick(); compose.waitForIdle()
                compose.waitUntil(3_000) { shadowOf(app).peekNextStartedService() != null }
            } }
            // The next start must be the location set, with lat and lng equal to the swapped input
            // with a delta of 0.
            val set = shadowOf(app).nextStartedService
            assertEquals(MockLocationService.ACTION_SET_LOCATION, set.action)
            assertEquals(25.0330, set.getDoubleExtra("lat", 0.0), 0.0)
            assertEquals(121.5654, set.getDoubleExtra("lng", 0.0), 0.0)
        }
    }
}
