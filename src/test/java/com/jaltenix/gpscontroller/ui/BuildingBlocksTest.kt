/*
 * Pins down the calendar windows of Season and the ordering of outfits. Each season's active range
 * is probed on both sides of a boundary, and currentEvent is checked where windows overlap.
 * Outfit.ordered must put NONE first, then the outfits of the current season, while keeping every
 * entry.
 */
package com.jaltenix.gpscontroller.ui

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildingBlocksTest {
    @Test fun seasonsFollowTheCalendar() {
        // A fixed year, so only the month and day vary.
        fun d(m: Int, day: Int) = LocalDate.of(2026, m, day)
        assertTrue(Season.SUMMER.active(d(7, 1))); assertFalse(Season.SUMMER.active(d(9, 1)))
        assertTrue(Season.WINTER.active(d(1, 10))); assertFalse(Season.WINTER.active(d(3, 1)))
        assertTrue(Season.CHRISTMAS.active(d(12, 24))); assertFalse(Season.CHRISTMAS.active(d(12, 27)))
        assertTrue(Season.RAINY.active(d(6, 15))); assertFalse(Season.RAINY.active(d(6, 16)))
        assertTrue(Season.HALLOWEEN.active(d(10, 31))); assertFalse(Season.HALLOWEEN.active(d(11, 1)))
        // overlapping spans give the narrower event
        assertEquals(Season.CHRISTMAS, Season.currentEvent(d(12, 20)))
        // After the Christmas window only winter remains. In the rainy window rainy wins over
        // summer, and once it has passed summer alone applies; a spring day has no event.
        assertEquals(Season.WINTER, Season.currentEvent(d(12, 28)))
        assertEquals(Season.RAINY, Season.currentEvent(d(6, 1)))
        assertEquals(Season.SUMMER, Season.currentEvent(d(6, 20)))
        assertNull(Season.currentEvent(d(4, 1)))
    }

    @Test fun inSeasonOutfitsComeFirstAfterNone() {
        // An October day, so the Halloween outfits follow NONE.
        val list = Outfit.ordered(LocalDate.of(2026, 10, 5))
        assertEquals(listOf(Outfit.NONE, Outfit.WITCH, Outfit.PUMPKIN, Outfit.BAT), list.take(4))
        // Ordering only reorders: no entry is added or dropped.
        assertEquals(Outfit.entries.size, list.size)
    }
}
