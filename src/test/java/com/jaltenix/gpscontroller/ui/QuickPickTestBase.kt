/*
 * Helpers shared by the quick-picker test classes. They notice a tap's effect through
 * Robolectric's toast count and started-service queue rather than through the UI. reset zeroes
 * MockServiceState.lastDesktopCommandAt after each test, so a value a subclass sets does not carry
 * into the next one.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.MockServiceState
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the quick-picker test classes share: opening the picker, tapping, the intents it sends. */
abstract class QuickPickTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()

    @After fun reset() { MockServiceState.lastDesktopCommandAt = 0 }

    protected fun open(mode: String) = ActivityScenario.launch<QuickPickActivity>(
        Intent(app, QuickPickActivity::class.java).putExtra(QuickPickActivity.EXTRA_MODE, mode)).also { compose.waitForIdle() }

    protected fun tap(text: String) {
        repeat(2) {   // a first tap on a fresh window can be swallowed under Robolectric
            // The count before the tap is the toasts shown plus one if a started service is
            // queued. A change in this sum after the click means the tap took effect and ends the
            // retries.
            val before = ShadowToast.shownToastCount() + (shadowOf(app).peekNextStartedService()?.let { 1 } ?: 0)
            compose.onAllNodesWithText(text, substring = true)[0].performClick(); compose.waitUntil(3_000) { true }
            compose.waitForIdle()
            if (ShadowToast.shownToastCount() + (shadowOf(app).peekNextStartedService()?.let { 1 } ?: 0) != before) return
        }
    }

    /**
     * Clicks the route's row up to three times and stops once "飛到起點" is on screen. If that text is
     * already shown, nothing is clicked.
     */
    protected fun expand(route: String) = repeat(3) {
        if (compose.onAllNodesWithText("飛到起點", substring = true).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodesWithText(route, substring = true)[0].performClick(); compose.waitForIdle()
        }
    }

    /**
     * Pops started services until one whose action is not ACTION_BOOT, so boot intents are
     * consumed on the way. first throws if the queue runs out without one.
     */
    protected fun nextServiceAction(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.action != MockLocationService.ACTION_BOOT }
}
