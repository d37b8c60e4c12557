/*
 * Renders FavoritesScreen inside a bare ComponentActivity with the theme colours provided, and
 * drives it through Compose test nodes. The helpers tap by text, replace text in the newest field
 * and wait by polling while advancing the test clock. AppState is filled before composition, onGo
 * and onRoute record what was opened, and results are checked in AppState, Library,
 * CompanionStore, toasts and preferences. An AccountServer answers account calls, and one test
 * closes and restarts it to reach the retry path.
 */
package com.jaltenix.gpscontroller.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.gpscontroller.CompanionStore
import com.jaltenix.gpscontroller.MockServiceState
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.stubs.AccountServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The favourites screen as the FAVS tab shows it: the list, its filters, the item menu, special places, the warehouse. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FavoritesMenuTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started at construction, so the base property is set before any test body runs; down closes
     * it.
     */
    private var server = AccountServer(0).also { System.setProperty("jaltenix.api.base", it.base()) }
    private lateinit var activity: ActivityController<ComponentActivity>
    private var went: Place? = null
    private var routed: SavedRoute? = null

    /** Emptied first, so no text cursor of a test blinks on and keeps the next one busy. */
    @After fun down() {
        activity.get().setContent { }; compose.waitForIdle()
        // MockServiceState is static, so marking it stopped keeps the special-places location from
        // carrying into other tests.
        activity.pause().stop().destroy(); server.close(); System.clearProperty("jaltenix.api.base"); MockServiceState.markStopped()
    }

    /** Shows the screen over what [before] saved: a change made from the test thread would not recompose it here. */
    private fun show(style: ThemeStyle = ThemeStyle.CARTOON, before: AppState.() -> Unit = {}): AppState {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val state = AppState(activity.get()).apply(before)
        activity.get().setContent {
            CompositionLocalProvider(LocalJaltenixColors provides colorsFor(style, false)) { FavoritesScreen(state, onGo = { went = it }, onRoute = { routed = it }) }
        }
        compose.waitForIdle()
        return state
    }

    private fun tap(text: String, substring: Boolean = false) {
        // Uses the last matching node, so a label that appears both on the screen and in an open
        // menu or dialog resolves to the later node.
        compose.onAllNodesWithText(text, substring).let { it[it.fetchSemanticsNodes().size - 1] }.performClick(); compose.waitForIdle()
    }
    /**
     * Replaces the text of the last editable field, then advances the clock 100 ms so updates
     * driven by the text settle before the next step.
     */
    private fun type(text: String) { compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement(text); compose.mainClock.advanceTimeBy(100); compose.waitForIdle() }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 5 s, moving the test clock 500 ms on each try, for content that is loaded
     * off the main thread.
     */
    private fun await(text: String) = compose.waitUntil(5_000) { compose.mainClock.advanceTimeBy(500); shown(text) }

    @Test fun itemMenuRenamesFavouritesMovesMarksSpecialAndDeletes() {
        val state = show { addPlace("公園", 25.1, 121.6); Library.addCategory(app, Library.Kind.PLACE, "咖啡") }
        val id = state.places().single().id
        fun place() = state.places().single()
        // Tapping the row calls onGo with the place.
        tap("公園"); assertEquals("公園", went?.name)                      // a place row → onGo
        tap("⋯"); tap("✏️  改名"); type("大公園"); tap("儲存")
        assertEquals("已改名為「大公園」", ShadowToast.getTextOfLatestToast()); assertEquals("大公園", place().name)
        tap("⋯"); tap("★  設為最愛"); assertTrue(place().favorite)
        tap("⋯"); tap("☆  取消最愛"); assertFalse(place().favorite)
        tap("⋯"); tap("⭐  加入特殊地點"); assertEquals("⭐ 特殊地點", place().category)
        tap("⋯"); tap("⭐  移出特殊地點"); assertEquals("", place().category)
        // Moving the place to an existing category picks that category's entry, while typing a new
        // name and pressing 新增 creates the category.
        tap("⋯"); tap("移動到分類", substring = true); tap("咖啡"); assertEquals("咖啡", place().category)
        tap("⋯"); tap("移動到分類", substring = true); type("夜景"); tap("新增"); assertEquals("夜景", place().category)
        // Deleting asks for confirmation. Afterwards the list is empty, and CompanionStore keeps
        // the coord under the same id, marked deleted:true.
        tap("⋯"); tap("\uD83D\uDDD1  刪除"); tap("刪除")
        assertTrue(state.places().isEmpty())
        assertTrue(shown("還沒有收藏"))
        assertTrue(CompanionStore(app).readSnapshot().getJSONArray("coords").toString().contains("\"deleted\":true"))
        assertEquals(id, CompanionStore(app).readSnapshot().getJSONArray("coords").getJSONObject(0).getString("id"))
    }

    @Test fun insStyleShowsPlacesAsCardsThatGoAndOpenTheMenu() {
        show(ThemeStyle.INS) { addPlace("咖啡店", 25.0, 121.5, "咖啡") }
        // The header counts both places and routes.
        assertTrue(shown("我的收藏 · 1 個地點 · 0 條路線"))
        tap("咖啡店"); assertEquals("咖啡店", went?.name)
        tap("⋯"); assertTrue(shown("✏️  改名"))
    }

    @Test fun searchAndChipsFilterPlacesAndRoutes() {
        show { addPlace("咖啡店", 25.0, 121.5, "咖啡"); addPlace("公園", 25.1, 121.6); addRoute("河濱", listOf(25.0 to 121.5, 25.01 to 121.5))
            Library.setFavorite(app, Library.Kind.PLACE, places().first { it.name == "公園" }.id, true) }
        type("咖啡"); assertTrue(shown("咖啡店")); assertFalse(shown("公園"))      // by category as well as name
        type("沒有這個"); assertTrue(shown("找不到符合的"))
        // ✕ clears the search text.
        tap("✕"); assertTrue(shown("公園"))
        tap("咖啡"); assertFalse(shown("公園"))                                   // the category chip
        tap("★ 最愛"); assertTrue(shown("公園")); assertFalse(shown("咖啡店"))      // favourites only
        tap("全部"); assertTrue(shown("咖啡店")); assertTrue(shown("公園"))
        tap("路線 1"); tap("河濱"); assertEquals("河濱", routed?.name)            // a route row → onRoute
    }

    @Test fun specialPlacesRememberTheGuideAddTheSpotAndShowTheListing() {
        // The current MockServiceState location is copied into the state, so the
        // add-current-position button has a position to save.
        val state = show { MockServiceState.update(25.0478, 121.517, true); refreshFromService() }
        tap("⭐ 特殊地點")
        await("訂閱會員可以看到 5 個推薦地點：台北 2")                          // the listing, loaded off the main thread
        assertTrue(shown("在下面挑一個地點按「飛過去」"))
        // Collapsing the guide is saved as special_guide_open false.
        tap("怎麼用"); assertFalse(shown("在下面挑一個地點按「飛過去」"))
        assertFalse(app.getSharedPreferences("jaltenix_ui", 0).getBoolean("special_guide_open", true))
        // Saving under the default name gives "特殊地點 1" and puts the place in the special category.
        tap("＋ 把目前位置加入特殊地點"); tap("儲存")
        assertEquals("已加入特殊地點「特殊地點 1」", ShadowToast.getTextOfLatestToast())
        assertEquals("⭐ 特殊地點", state.places().single().category)
        assertTrue(shown("我的特殊地點"))
    }

    @Test fun warehouseShowsTheTeaserForADeviceWithoutLicenceAndRetries() {
        // With the account server down, the warehouse shows the refresh button. A new server on
        // the same property then lets the retry load the listing.
        server.close()
        show(); tap("🍄 菇菇倉庫")
        await("重新整理")
        server = AccountServer(0); System.setProperty("jaltenix.api.base", server.base())
        tap("重新整理")
        await("現在倉庫裡有 5 朵")
        assertTrue(shown("已經訂閱：用 Email 登入"))
        // a claim or release that the server refuses is toasted; only a claim refreshes the list
        val item = Warehouse.Item("x", "大", "紅菇", "", null, 0, 0, 0, true, 25.0, 121.5)
        val refresh = mutableIntStateOf(0); val busy = mutableStateOf(true); val releasing = mutableStateOf<Warehouse.Item?>(item)
        // Without a login, claimAndRefresh toasts the refusal, bumps refresh once and clears busy.
        runBlocking { claimAndRefresh(app, item, refresh, { went = it }, busy) }
        assertEquals("要登入才能使用", ShadowToast.getTextOfLatestToast()); assertEquals(1, refresh.intValue); assertFalse(busy.value)
        // The release dialog alone replaces the screen. A refused release toasts the network
        // error, clears releasing, and leaves refresh at 1 and went null.
        activity.get().setContent { ReleaseConfirmDialog(rememberCoroutineScope(), app, item, releasing, refresh) }
        tap("取消認領"); compose.waitUntil(5_000) { compose.mainClock.advanceTimeBy(500); ShadowToast.getTextOfLatestToast() == "連不上伺服器" }
        assertEquals(1, refresh.intValue); assertEquals(null, releasing.value); assertEquals(null, went)
    }
}
