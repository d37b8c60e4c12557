/*
 * Tests for the settings screen and for Backup. show builds a bare ComponentActivity with
 * Robolectric, creates an AppState over it and renders the given composable under the colours for
 * that state's style. The returned AppState is then driven both by taps and by direct calls. pick
 * taps a button until the activity records a start-for-result, which the test answers with
 * receiveResult. Exports, imports and the daily auto backup are checked through written bytes,
 * files on disk and toast text.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.jaltenix.gpscontroller.CompanionStore
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.gpscontroller.ui.theme.Appearance
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.stubs.Downloads
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings, appearance and remote screens, and backups. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsBackupTest {
    /**
     * StandardTestDispatcher queues coroutines instead of running them at once, so they run when
     * the rule idles or waits.
     */
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private lateinit var activity: ComponentActivity
    /**
     * Null until show runs, so close does nothing in tests that never open a screen.
     */
    private var controller: org.robolectric.android.controller.ActivityController<ComponentActivity>? = null

    /** Emptied first, so no text cursor of a test blinks on and keeps the next one busy. */
    @org.junit.After fun close() {
        controller?.get()?.setContent { }; compose.waitForIdle()
        controller?.pause()?.stop()?.destroy()
    }

    private fun show(content: @Composable (AppState) -> Unit): AppState {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller!!.get()
        val state = AppState(activity)
        activity.setContent { CompositionLocalProvider(LocalJaltenixColors provides colorsFor(state.style, false)) { content(state) } }
        compose.waitForIdle()
        return state
    }

    /**
     * performScrollTo throws for a node outside a scrollable container, so its failure is ignored
     * and the click still happens.
     */
    private fun click(text: String, i: Int = 0, substring: Boolean = true) = compose.onAllNodesWithText(text, substring)[i]
        .also { runCatching { it.performScrollTo() } }.performClick().also { compose.waitForIdle() }

    /** Taps a button that opens a file picker; a tap right after returning from one can be lost, so once more. */
    private fun pick(text: String): org.robolectric.shadows.ShadowActivity.IntentForResult {
        // Each try taps the exact text and reads the next recorded start-for-result. The first one
        // found is returned, and three tries without one fail the test.
        repeat(3) { click(text, substring = false); shadowOf(activity).nextStartedActivityForResult?.let { return it } }
        error("no picker for $text")
    }

    @Test fun settingsAreStoredSurviveANewStateAndReachAPlayingRoute() {
        val state = show { SettingsScreen(it, {}, {}, {}, {}) }
        // These size taps are checked further down: a fresh AppState must read textScale 1.3 and
        // mapMascotDp 36.
        click("跑步"); click("大", substring = false); click("中", substring = false)
        assertEquals(Speed.RUN, state.speed)
        click("自訂")
        // 500 km/h is asked for and 300 is stored, the top of the allowed range.
        state.chooseCustomKmh(500.0)
        assertEquals(300.0, state.customKmh, 0.0)                      // clamped
        // a playing route gets the new speed straight away
        state.startRoute(SavedRoute("r", "r", "", listOf(1.0 to 1.0, 1.001 to 1.0)), false)
        // refreshFromService copies these flags into the state. chooseCustomKmh below still sends
        // a route speed after markStopped, so it goes by the state's own copy.
        com.jaltenix.gpscontroller.MockServiceState.running = true; com.jaltenix.gpscontroller.MockServiceState.routePlaying = true
        state.refreshFromService()
        com.jaltenix.gpscontroller.MockServiceState.markStopped()
        // Drains every start recorded so far, so the next one read is the one chooseCustomKmh
        // sends.
        while (shadowOf(activity.application).nextStartedService != null) { }
        // 0.5 km/h is below the range, so it comes out as 1.0 both in the sent route_speed_kmh and
        // in the stored customKmh.
        state.chooseCustomKmh(0.5)
        val sent = shadowOf(activity.application).nextStartedService
        assertEquals(MockLocationService.ACTION_SET_ROUTE_SPEED, sent.action)
        assertEquals(1.0, sent.getDoubleExtra("route_speed_kmh", 0.0), 0.0)
        // A new AppState over the same activity reads the settings back, which shows they were
        // stored and not only held in memory.
        val again = AppState(activity)
        assertEquals(Speed.CUSTOM, again.speed); assertEquals(1.0, again.customKmh, 0.0)
        assertEquals(1.3f, again.textScale); assertEquals(36f, again.mapMascotDp)
    }

    @Test fun exportWritesAJsonThatImportMergesBackAndABadFileIsRefused() {
        val state = show { SettingsScreen(it, {}, {}, {}, {}) }
        // The data the export must carry: one place, one route and the INS style.
        state.addPlace("家", 25.0, 121.5, "生活"); state.addRoute("河濱", listOf(25.0 to 121.5, 25.01 to 121.5))
        state.chooseStyle(ThemeStyle.INS)
        val chosen = Uri.parse("content://picked/backup.json")
        val written = java.io.ByteArrayOutputStream()
        // The shadow content resolver gives this in-memory stream to whoever opens the chosen Uri
        // for writing, so the exported bytes land in written.
        shadowOf(activity.contentResolver).registerOutputStream(chosen, written)
        val export = pick("匯出備份")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // Answers the create-document request as if the user had picked chosen. The export then
        // runs and ends with a toast.
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(chosen))
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "備份完成" }
        val json = JSONObject(written.toString())
        // A copy is kept on disk because the import picker is answered with a file Uri.
        val file = File(activity.filesDir, "backup.json").apply { writeBytes(written.toByteArray()) }
        assertEquals(Backup.FORMAT, json.getString("format"))
        assertEquals("INS", json.getJSONObject("ui").getString("style"))

        // Local data is cleared and the style changed, so after the import the place, the route
        // and INS can only have come from the file.
        CompanionStore(activity).clear(); state.chooseStyle(ThemeStyle.CARTOON)
        // Each import picks a file, answers the open request with it and then confirms the dialog
        // that follows.
        fun import(f: File) {
            val open = pick("匯入備份")
            shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            compose.waitForIdle(); click("匯入", substring = false)                // the confirmation dialog
        }
        import(file)
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("匯入完成") == true }
        assertEquals(listOf("家"), state.places().map { it.name })
        assertEquals(listOf("河濱"), state.routes().map { it.name })
        assertEquals(ThemeStyle.INS, state.style)
        import(File(activity.filesDir, "bad.json").apply { writeText("{\"hello\":1}") })
        // A JSON object without the backup's fields is refused with its own toast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "這不是 Jaltenix 的備份檔" }
    }

    @Test fun importKeepsLocallyDeletedItemsDeletedAndReadsTheNestedLayout() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val store = CompanionStore(ctx)
        // old is a fixed past time and later is now, so the local deletion of "gone" is newer than
        // the imported copy of it.
        val old = "2026-01-01T00:00:00Z"; val later = java.time.Instant.now().toString()
        fun coord(id: String, t: String, deleted: Boolean = false) = JSONObject().put("id", id).put("name", id).put("updatedAt", t)
            .put("deleted", deleted).put("point", JSONObject().put("lat", 1.0).put("lng", 2.0))
        // The local store holds only a deleted "gone" record.
        store.writeLocal(JSONObject().put("coords", JSONArray().put(coord("gone", later, deleted = true))))
        // The import file nests its lists under "data", using the names savedCoordinates and
        // savedRouteCategories.
        val nested = File(ctx.filesDir, "nested.json").apply { writeText(JSONObject().put("data", JSONObject()
            .put("savedCoordinates", JSONArray().put(coord("gone", old)).put(coord("new", old)))
            .put("savedRouteCategories", JSONArray().put("騎車"))).toString()) }
        val r = Backup.import_(ctx, Uri.fromFile(nested))
        // Only "new" is merged. The imported "gone" is older than the local deletion, so it stays
        // deleted.
        assertEquals(1, r.merged.places)
        assertEquals(listOf("new"), AppState(ctx).places().map { it.id })
        assertEquals(listOf("騎車"), Library.categories(ctx, Library.Kind.ROUTE))
    }

    /**
     * Root folder for the storage path given through the jaltenix.storage property.
     */
    @get:Rule val storage = org.junit.rules.TemporaryFolder()

    @Test fun autoBackupWritesOnceADayToDownloadsAndKeepsTheNewestSeven() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // Backup takes its shared-storage root from this property, so Download/Jaltenix sits under
        // the temporary folder.
        System.setProperty("jaltenix.storage", storage.root.path)
        val dir = File(storage.root, "Download/Jaltenix").apply { mkdirs() }
        // Eight earlier auto backups for days 1 to 8, named so that sorting by name orders them by
        // day.
        for (d in 1..8) File(dir, "jaltenix-auto-2025010$d.json").writeText("{}")
        // Registers the Downloads provider under the MediaStore authority, so the backup's inserts
        // there are answered.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        Backup.autoBackupIfNeeded(ctx)
        // With nothing saved there is no backup, and all eight files stay.
        assertEquals(8, dir.list()!!.size)                                // nothing saved yet: no backup
        AppState(ctx).addPlace("家", 25.0, 121.5)
        Backup.autoBackupIfNeeded(ctx)
        // After today's file is written, seven files remain: today's plus the newest six of the
        // eight. Days 1 and 2 are deleted.
        val today = File(dir, Backup.fileName(auto = true))
        assertEquals(Backup.FORMAT, JSONObject(today.readText()).getString("format"))
        val names = dir.list()!!.toSet()
        assertEquals(7, names.size)
        assertFalse(names.contains("jaltenix-auto-20250101.json") || names.contains("jaltenix-auto-20250102.json"))
        // Setting the modified time to 0 makes any rewrite visible, because writing the file again
        // would change it.
        today.setLastModified(0)
        Backup.autoBackupIfNeeded(ctx)                                    // same day, same data: no new file
        assertEquals(7, dir.list()!!.size)
        assertEquals(0, today.lastModified())
        // lastAuto records when an auto backup was last written.
        assertTrue(Backup.lastAuto(ctx) > 0)
    }
}
