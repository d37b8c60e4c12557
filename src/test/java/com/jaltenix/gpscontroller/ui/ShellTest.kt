/*
 * UI tests that start JaltenixActivity the way Android does, through the launcher intent or a VIEW
 * or SEND intent. They check the shell through visible text, started intents and stored
 * preferences. An AccountServer is created for each test, and its base is put in the
 * jaltenix.api.base property before the test and removed after it, so the update check reaches
 * that server. Preferences in "jaltenix_ui" are read through ui and written by setupDone. Several
 * tests then build a fresh AppState over the application to check what the UI stored.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.MockLocationService
import com.jaltenix.stubs.AccountServer
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app as Android starts it: the launcher activity, its shell, tabs, panels and dialogs. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = AccountServer(0)
    private val ui get() = app.getSharedPreferences("jaltenix_ui", 0)

    @Before fun setUp() { System.setProperty("jaltenix.api.base", server.base()) }
    @After fun tearDown() { server.close(); System.clearProperty("jaltenix.api.base") }

    /**
     * Launches and settles. Under Robolectric the first tap on a freshly started map screen is
     * swallowed, so a tap on the map tab (already selected) absorbs it.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityScenario<JaltenixActivity> =
        ActivityScenario.launch<JaltenixActivity>(intent).also {
            compose.waitForIdle()
            // The search hint means the map screen is up, and only then is the absorbing tap on
            // the map tab made.
            if (compose.onAllNodesWithText("搜尋地點或貼上座標").fetchSemanticsNodes().isNotEmpty()) click("地圖")
        }

    /**
     * Marks setup as done and marks the current season's question as asked for this year, so
     * neither covers the screen. When no season is current, the key holds "null", because Kotlin
     * interpolates a null name that way.
     */
    private fun setupDone() = ui.edit().putBoolean("setup_done", true).putBoolean("season_asked_${Season.currentEvent(LocalDate.now())?.name}_${LocalDate.now().year}", true).commit()

    /** Waits for text that work off the main thread brings. */
    private fun await(text: String) = compose.waitUntil(5_000) {
        // Each check moves the compose clock 500 ms ahead, so timed UI work keeps advancing during
        // the wait of up to 5 s.
        compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring)[0].assertExists()
    /**
     * performScrollTo throws outside a scrollable container, so its failure is ignored.
     */
    private fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i]
        .also { runCatching { it.performScrollTo() } }.performClick().also { compose.waitForIdle() }

    @Test fun firstStartShowsTheSetupChecklistThenTheMapAndBootsTheService() {
        launch().use {
            shown("開始前的準備")
            // The first launch starts the service with ACTION_BOOT.
            assertEquals(MockLocationService.ACTION_BOOT, shadowOf(app).nextStartedService.action)
            click("先跳過")
            shown("搜尋地點或貼上座標")
        }
        // Skipping stores setup_done, so the second launch goes straight to the map.
        assertTrue(ui.getBoolean("setup_done", false))
        launch().use { shown("搜尋地點或貼上座標") }
    }

    @Test fun setupButtonsOpenTheirPermissionDialogsAndSettingsPages() {
        // Developer settings, adb and the mock-location app-op are all off, so each setup step
        // shows its button instead of a check.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
            .setMode(android.app.AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ERRORED)
        launch().use { scenario ->
            click("允許")                                   // step 1: location permission dialog
            scenario.onActivity { a ->
                assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
            }
            click("打開設定"); assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(app).nextStartedActivity.action)
            click("前往"); assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // Index 2 picks the third "允許" node on screen. The shadow records the settings page it
            // starts.
            click("允許", 2)                                 // step 5: overlay permission page
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
            click("設定"); assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
            // a granted permission turns its step into a check and drops its button
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)
            // recreate rebuilds the activity so the checklist reads the permissions again. With
            // location and notifications granted, only one "允許" is left.
            scenario.recreate(); compose.waitForIdle()
            assertEquals(1, compose.onAllNodesWithText("允許").fetchSemanticsNodes().size)
        }
    }

    @Test fun tabBarSwitchesAllTabsAndBackClosesAPanelThenReturnsToTheMap() {
        setupDone()
        launch().use { scenario ->
            click("收藏"); shown("我的收藏")
            click("步數"); shown("步數")
            click("電腦"); shown("允許電腦控制")
            click("設定"); shown("移動速度")
            // "外觀" opens a panel over the settings tab. The first back closes that panel, and the
            // second back leaves the tab for the map.
            click("外觀"); shown("表情")                      // a panel over the tab
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle()
            shown("移動速度")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle()
            shown("搜尋地點或貼上座標")
            click("收藏"); click("地圖"); shown("搜尋地點或貼上座標")
        }
    }

    @Test fun appearanceAndRemotePanelsRestyleTheAppAndSwitchDesktopControl() {
        setupDone()
        launch().use { scenario ->
            click("設定"); click("外觀")
            click("簡約"); click("深色"); click("眨眼"); click("小皇冠")
            // With the dark appearance chosen, the status bar is not set to the light appearance.
            scenario.onActivity { assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
            // outfits in season today come right after NONE
            val inSeason = Outfit.ordered().drop(1).takeWhile { it.inSeason() }
            inSeason.forEach { shown(it.label + " ✨") }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle()
            click("電腦連線")
            shown("還沒有")
            click("允許電腦控制")
        }
        // A fresh AppState reads back what the panels stored.
        val state = AppState(app)
        assertEquals(com.jaltenix.gpscontroller.ui.theme.ThemeStyle.INS, state.style)
        assertEquals(com.jaltenix.gpscontroller.ui.theme.Appearance.DARK, state.appearance)
        assertEquals(MascotFace.WINK, state.mascot); assertEquals(Outfit.CROWN, state.outfit)
        launch().use {
            click("電腦"); shown("允許電腦控制")
            val switches = compose.onAllNodes(androidx.compose.ui.test.hasClickAction())
            // the desktop-control switch is the last control of the card
            switches[switches.fetchSemanticsNodes().size - 6].performClick(); compose.waitForIdle()
        }
        assertFalse(AppState(app).allowDesktop)                         // broadcasts from the desktop are ignored now
    }

    /**
     * Writes a GPX file with one track of three points, starting at lat and moving 0.01 at each
     * step. The test checks that all three points are kept.
     */
    private fun gpx(name: String, lat: Double) = File(app.filesDir, "$name.gpx").apply {
        writeText("""<gpx><trk><name>$name</name><trkseg><trkpt lat="$lat" lon="121.5"/><trkpt lat="${lat + 0.01}" lon="121.51"/><trkpt lat="${lat + 0.02}" lon="121.5"/></trkseg></trk></gpx>""")
    }

    @Test fun gpxOpenedOrSharedWithTheAppIsShownAndSavedAsARoute() {
        setupDone()
        // A VIEW intent with a file Uri, aimed at JaltenixActivity through setClass.
        launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx("晨跑", 25.0))).setClass(app, JaltenixActivity::class.java)).use { scenario ->
            await("晨跑"); click("存成路線")
            scenario.onActivity {
                // A SEND intent carrying the second GPX in EXTRA_STREAM, delivered to the running
                // activity as a new intent.
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gpx("夜騎", 24.0))))
            }
            await("夜騎"); click("存成路線")
        }
        val routes = AppState(app).routes()
        assertEquals(setOf("晨跑", "夜騎"), routes.map { it.name }.toSet())
        // All three track points of the shared file are kept in the saved route.
        assertEquals(3, routes.first { it.name == "夜騎" }.points.size)
    }

    /**
     * Native graphics mode makes text measured by real rendering, so the chip heights follow the
     * text scale.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun themeFollowsStyleAppearanceAndTextScale() {
        setupDone()
        // The height of the "地點 0" chip text, compared between the two launches.
        fun chipTextHeight(): Int = compose.onNodeWithText("地點 0").fetchSemanticsNode().size.height
        var light = 0
        launch().use { scenario ->
            click("收藏"); shown("我的收藏"); light = chipTextHeight()
            scenario.onActivity { assertTrue(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
        }
        // Style, appearance and a text_scale of 1.45 are written straight to preferences before
        // the second launch, so the theme must be read at start-up.
        ui.edit().putString("style", "INS").putString("appearance", "DARK").putFloat("text_scale", 1.45f).commit()
        launch().use { scenario ->
            click("收藏"); shown("我的收藏 · 0 個地點", substring = true)               // INS shows the counts under the title
            assertTrue(chipTextHeight() > light)
            scenario.onActivity { assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
        }
    }

    @Test fun seasonQuestionIsAskedOnceAYearAndDressesTheMascot() {
        val state = AppState(app)
        val halloween = LocalDate.of(2026, 10, 20)
        // seasonToAsk returns HALLOWEEN on this date until the question is marked as asked.
        assertEquals(Season.HALLOWEEN, state.seasonToAsk(halloween))
        state.chooseOutfit(Outfit.PUMPKIN); state.markSeasonAsked(Season.HALLOWEEN, halloween)
        assertNull(state.seasonToAsk(halloween))
        state.chooseOutfit(Outfit.NONE)
        assertNull(state.seasonToAsk(halloween))                       // asked already this year
        // A year later the question comes back, because the asked mark is kept per year. It stays
        // away once an outfit for that season is worn.
        assertEquals(Season.HALLOWEEN, state.seasonToAsk(halloween.plusYears(1)))
        state.chooseOutfit(Outfit.WITCH)
        assertNull(state.seasonToAsk(halloween.plusYears(1)))          // already dressed for it
    }

    @Test fun updateCheckDownloadsAndHandsThePackageToTheInstaller() {
        setupDone()
        // The release carries 200,000 bytes of package data, and the downloaded file's length is
        // checked against that size.
        server.setRelease(AccountServer.Release(28, "1.0.6", "更快的路線", ByteArray(200_000) { it.toByte() }))
        // Package installs are allowed, so the app hands the download to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch().use {
            compose.mainClock.advanceTimeBy(4_000); compose.waitForIdle()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("有新版 1.0.6").fetchSemanticsNodes().isNotEmpty() }
            shown("更快的路線", substring = true)
            click("更新")
            compose.waitUntil(5_000) { Updater.dl is Updater.Dl.Done }
            compose.waitForIdle()
            // The install goes out as ACTION_VIEW with the package MIME type and a Uri from the
            // app's file provider.
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
            assertEquals(200_000L, (Updater.dl as Updater.Dl.Done).apk.length())
            // Declining here skips the release, so a later Updater.check returns null for it.
            click("之後再說")
        }
        kotlinx.coroutines.runBlocking { assertNull(Updater.check(app)) }   // skipped
    }

    @Test fun failedUpdateCheckShowsItsDialogAndCancelStopsADownload() {
        setupDone()
        // No release is set on the server, so the failed check shows a dialog whose text contains
        // "404".
        server.setRelease(null)
        launch().use {
            compose.mainClock.advanceTimeBy(4_000); compose.waitForIdle()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("檢查更新").fetchSemanticsNodes().isNotEmpty() }
            shown("404", substring = true); click("知道了")
        }
        val u = Updater.Update(29, "1.0.7", "")
        // Starting a download and cancelling it at once leaves no download state and no partial
        // file in cache/updates.
        Updater.start(app, u)
        Updater.cancel(app)
        assertNull(Updater.dl)
        assertFalse(File(File(app.cacheDir, "updates"), "jaltenix-29.apk").exists())
        // Runs any tasks still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
