/*
 * Lists the wearable outfits, each either always available (season null) or tied to a Season, and
 * decides which are in season today so the picker can show those first. Season's own date rules
 * decide the result.
 */
package com.jaltenix.gpscontroller.ui

import java.time.LocalDate

// 可選的穿著。[season] = null 是常駐款；否則屬於某個 [Season]。
enum class Outfit(val label: String, val season: Season? = null) {
    NONE("不穿"),
    STRAW_HAT("草帽", Season.SUMMER),
    WINTER("毛帽圍巾", Season.WINTER),
    SUNGLASSES("墨鏡"),
    DETECTIVE("偵探"),
    HEADPHONES("耳機"),
    SANTA("聖誕帽", Season.CHRISTMAS),
    BOW("蝴蝶結"),
    RAINCOAT("雨衣", Season.RAINY),
    CROWN("小皇冠"),
    WITCH("巫師帽", Season.HALLOWEEN),
    PUMPKIN("南瓜帽", Season.HALLOWEEN),
    BAT("小蝙蝠", Season.HALLOWEEN);

    // 現在是不是它的穿著季節（常駐款恆為 false）。
    fun inSeason(today: LocalDate = LocalDate.now()): Boolean = season?.active(today) ?: false

    /**
     * ordered keeps NONE first, then puts in-season outfits before the rest. sortedBy is stable,
     * so each group keeps declaration order: if HALLOWEEN is active, the list starts NONE, WITCH,
     * PUMPKIN, BAT, then the others.
     */
    companion object {
        // 穿著清單排序：不穿固定在第一格，其餘當季在前、其他在後。
        fun ordered(today: LocalDate = LocalDate.now()): List<Outfit> =
            listOf(NONE) + entries.filter { it != NONE }.sortedBy { if (it.inSeason(today)) 0 else 1 }
    }
}
