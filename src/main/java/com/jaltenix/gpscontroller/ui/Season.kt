/*
 * The seasons and holidays that outfits belong to, each a span of the calendar year. When spans
 * overlap, currentEvent names the narrower one: the holidays, then the rainy season, then summer
 * and winter.
 */
package com.jaltenix.gpscontroller.ui

import java.time.LocalDate
import java.time.Month

enum class Season(val label: String) {
    SUMMER("夏天"),
    WINTER("冬天"),
    CHRISTMAS("聖誕節"),
    RAINY("梅雨季"),
    HALLOWEEN("萬聖節");

    fun active(date: LocalDate): Boolean = when (this) {
        SUMMER -> date.month in listOf(Month.JUNE, Month.JULY, Month.AUGUST)
        WINTER -> date.month in listOf(Month.DECEMBER, Month.JANUARY, Month.FEBRUARY)
        CHRISTMAS -> date.month == Month.DECEMBER && date.dayOfMonth <= 26
        RAINY -> date.month == Month.MAY || (date.month == Month.JUNE && date.dayOfMonth <= 15)
        HALLOWEEN -> date.month == Month.OCTOBER
    }

    companion object {
        private val BY_PRIORITY = listOf(CHRISTMAS, HALLOWEEN, RAINY, SUMMER, WINTER)

        /** The season or holiday in force on [date], or null when none is. */
        fun currentEvent(date: LocalDate): Season? = BY_PRIORITY.firstOrNull { it.active(date) }
    }
}
