package com.jaltenix.gpscontroller.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.gpscontroller.ui.theme.shapesFor
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildingBlocksTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun screenOfSharedPiecesRendersInEveryStyleAndMode() {
        for (style in ThemeStyle.entries) for (dark in listOf(false, true)) {
            val colors = colorsFor(style, dark)
            var clicks = 0
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            val activity = controller.get()
            activity.setContent {
                var on by remember { mutableStateOf(false) }
                CompositionLocalProvider(LocalJaltenixColors provides colors, LocalJaltenixShapes provides shapesFor(style)) {
                    Column {
                        Title("標題 $style $dark")
                        Body("內文")
                        Cta("開始", icon = "tp") { clicks++ }
                        SecondaryButton("取消") { clicks += 10 }
                        SettingRow("桌面控制", subtitle = if (on) "開" else "關") { Switch(on) { on = it } }
                        Jaltenix(colors, 80.dp, outfit = Outfit.WITCH, modifier = Modifier.testTag("mascot"))
                    }
                }
            }
            compose.onNodeWithText("標題 $style $dark").assertIsDisplayed()
            compose.onNodeWithTag("mascot").assertIsDisplayed()
            compose.onNodeWithText("開始").performClick()
            compose.onNodeWithText("取消").performClick()
            assertEquals(11, clicks)
            compose.onNodeWithText("關").assertIsDisplayed()
            compose.onAllNodes(hasClickAction())[2].performClick()
            compose.onNodeWithText("開").assertIsDisplayed()
            controller.pause().stop().destroy()
        }
    }

    @Test fun seasonsFollowTheCalendar() {
        fun d(m: Int, day: Int) = LocalDate.of(2026, m, day)
        assertTrue(Season.SUMMER.active(d(7, 1))); assertFalse(Season.SUMMER.active(d(9, 1)))
        assertTrue(Season.WINTER.active(d(1, 10))); assertFalse(Season.WINTER.active(d(3, 1)))
        assertTrue(Season.CHRISTMAS.active(d(12, 24))); assertFalse(Season.CHRISTMAS.active(d(12, 27)))
        assertTrue(Season.RAINY.active(d(6, 15))); assertFalse(Season.RAINY.active(d(6, 16)))
        assertTrue(Season.HALLOWEEN.active(d(10, 31))); assertFalse(Season.HALLOWEEN.active(d(11, 1)))
        // overlapping spans give the narrower event
        assertEquals(Season.CHRISTMAS, Season.currentEvent(d(12, 20)))
        assertEquals(Season.WINTER, Season.currentEvent(d(12, 28)))
        assertEquals(Season.RAINY, Season.currentEvent(d(6, 1)))
        assertEquals(Season.SUMMER, Season.currentEvent(d(6, 20)))
        assertNull(Season.currentEvent(d(4, 1)))
    }

    @Test fun inSeasonOutfitsComeFirstAfterNone() {
        val list = Outfit.ordered(LocalDate.of(2026, 10, 5))
        assertEquals(listOf(Outfit.NONE, Outfit.WITCH, Outfit.PUMPKIN, Outfit.BAT), list.take(4))
        assertEquals(Outfit.entries.size, list.size)
    }
}
