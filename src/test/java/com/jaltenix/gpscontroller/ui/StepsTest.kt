/*
 * Tests for Steps, which writes StepsRecord entries to Health Connect, and for the Steps tab.
 * HealthConnectHost supplies the record stores, the granted permissions and an installed flag.
 * reset closes any activity, zeroes lastDesktopCommandAt and resets the host after each test.
 * Adding steps is refused unless a licence or a recent desktop command allows it, so the tests set
 * MockServiceState.lastDesktopCommandAt first. records reads back every steps record of this
 * package.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.MockServiceState
import com.jaltenix.stubs.HealthConnectHost
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Steps written to Health Connect (its host stood in) and the Steps tab. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StepsTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var activity: ActivityController<ComponentActivity>? = null

    @After fun reset() { close(); MockServiceState.lastDesktopCommandAt = 0; HealthConnectHost.reset() }

    /** Emptied first, so no text cursor of a test blinks on and keeps the next one busy. */
    private fun close() { activity?.get()?.setContent { }; compose.waitForIdle(); activity?.pause()?.stop()?.destroy() }

    private fun records() = runBlocking {
        // A filter after EPOCH takes in every record the package has written.
        HealthConnectHost.store(app.packageName).readRecords(ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
    }

    private fun show(): AppState {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val state = AppState(activity!!.get())
        activity!!.get().setContent { StepsScreen(state) }
        compose.waitForIdle()
        return state
    }

    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun tap(node: SemanticsNodeInteraction) { runCatching { node.performScrollTo() }; node.performClick(); compose.waitForIdle() }

    @Test fun stepsTabAsksForPermissionThenAddsStepsAndSwitchesAutoWalk() {
        // With Health Connect not installed, the tab shows its unsupported message. The second
        // screen is built after installed is set back to true.
        HealthConnectHost.installed = false
        show(); await("這支手機不支援 Health Connect")
        close(); HealthConnectHost.installed = true
        val state = show()
        await("先授權寫入步數"); tap(compose.onNodeWithText("授權 Health Connect"))
        // The permission request goes through the activity, and the shadow records it.
        val asked = shadowOf(activity!!.get()).lastRequestedPermission             // Android 14+: a permission request
        assertEquals(Steps.PERMISSIONS, asked.requestedPermissions.toSet())
        HealthConnectHost.permissions.grantPermissions(Steps.PERMISSIONS)       // granted in the host's screen
        // IntArray(2) is all zeros, and 0 equals PackageManager.PERMISSION_GRANTED, so both
        // permissions are reported as granted.
        activity!!.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        await("今天的步數")
        // With no licence and no recent desktop command, the add is turned away and the gate moves
        // to LOGIN.
        tap(compose.onNodeWithText("+1000")); assertEquals(AppState.Gate.LOGIN, state.gate)
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        tap(compose.onNodeWithText("+1000"))
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("已加 1000 步") == true }
        await("其中 Jaltenix 加了 1000 步")
        Thread.sleep(1_000)            // a new window starts a second after the last; the test clock skips the app's wait
        // "25a0" ends up as 250 steps, because the app's share goes from 1000 to 1250.
        compose.onNode(hasSetTextAction()).performTextReplacement("25a0"); tap(compose.onNodeWithText("加入"))
        await("其中 Jaltenix 加了 1250 步")
        compose.onAllNodes(hasClickAction()).let { tap(it[it.fetchSemanticsNodes().size - 1]) }   // the auto-walk switch
        assertTrue(Steps.autoWalk(app))
    }

    @Test fun autoWalkCreditsWalkedMetresAndItsFlushWritesThemToHealthConnect() {
        HealthConnectHost.permissions.grantPermissions(Steps.PERMISSIONS)
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        // While auto-walk is off, walked metres are dropped rather than held.
        Steps.addWalkMeters(app, 72.0)
        assertEquals(0L, Steps.takePendingSteps())                     // auto-walk off: nothing counted
        Steps.setAutoWalk(app, true)
        Steps.addWalkMeters(app, 72.0)                                   // 72 m walked (a nudge, the joystick): 100 strides
        // The 100 steps wait as pending in memory, and nothing reaches the store until a flush.
        assertTrue(records().isEmpty())
        runBlocking { Steps.flushPending(app) }                          // what the 30 s flush runs
        assertEquals(100L, records().sumOf { it.count })
        // A million metres would be far more strides than allowed, so the pending count stops at
        // 20,000.
        Steps.addWalkMeters(app, 1_000_000.0)
        assertEquals(20_000L, Steps.takePendingSteps())                // capped
        // Cadence in steps per minute by speed: 5 gives 100, 10 gives 140 and 10.5 gives 160.
        assertEquals(100, AppState.cadenceFor(5.0)); assertEquals(140, AppState.cadenceFor(10.0)); assertEquals(160, AppState.cadenceFor(10.5))
    }

    @Test fun addingIsRefusedWithoutLicenceAndAllowedRightAfterADesktopCommand() = runBlocking {
        HealthConnectHost.permissions.grantPermissions(Steps.PERMISSIONS)
        // With no licence and no recent desktop command, the add fails with this message.
        assertEquals("需要試用或訂閱才能加步數", (Steps.add(app, 500, 100) as Steps.AddResult.Failed).message)
        // 170 s after a desktop command the add is allowed, and 190 s after one it is refused, so
        // the window ends between the two.
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis() - 170_000
        assertTrue(Steps.add(app, 500, 100) is Steps.AddResult.Ok)
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis() - 190_000
        assertTrue(Steps.add(app, 500, 100) is Steps.AddResult.Failed)
    }

    @Test fun stepsAreSlicedOverMinutesAtTheCadenceAndTotalsCountEveryApp() = runBlocking {
        HealthConnectHost.permissions.grantPermissions(Steps.PERMISSIONS)
        MockServiceState.lastDesktopCommandAt = System.currentTimeMillis()
        // 1000 steps at a cadence of 100 take 10 minutes, written as records of at most 60 s each.
        val r = Steps.add(app, 1000, 100) as Steps.AddResult.Ok
        assertEquals(10L, r.minutes)
        val recs = records()
        assertEquals(1000L, recs.sumOf { it.count })
        assertTrue(recs.all { java.time.Duration.between(it.startTime, it.endTime).seconds <= 60 })
        assertEquals(Metadata.RECORDING_METHOD_MANUAL_ENTRY, recs[0].metadata.recordingMethod)
        // a second add starts where the first ended, never overlapping it
        Steps.setAutoRecordedLabel(app, true)
        Steps.add(app, 140, 140)
        val second = records().filter { it.metadata.recordingMethod == Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED }
        assertEquals(140L, second.sumOf { it.count })
        assertTrue(second.minOf { it.startTime } >= recs.maxOf { it.endTime })
        // another app's steps count in the total but not in ours
        val now = Instant.now()
        HealthConnectHost.store(HealthConnectHost.OTHER_APP).insertRecords(listOf(StepsRecord(now.minusSeconds(120), ZoneOffset.UTC,
            now.minusSeconds(60), ZoneOffset.UTC, 77, Metadata.manualEntry())))
        // All apps together give 1000 + 140 + 77 = 1217 steps, of which this app wrote 1000 + 140
        // = 1140.
        assertEquals(Steps.Today(1217, 1140), Steps.today(app))
    }
}
