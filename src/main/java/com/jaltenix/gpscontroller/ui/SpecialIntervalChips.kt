/*
 * Lays out interval filter chips that all share one nullable selection, where null means no filter
 * is applied.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 間隔分類 chip：「全部」清掉篩選；每個間隔顯示推薦地點數，再點同一個取消。
 */
@Composable
fun FlowRowScope.SpecialIntervalChips(
    intervals: List<String>,
    interval: MutableState<String?>,
    listing: Warehouse.SpecialListing.Full
) {
    Chip("全部", selected = interval.value == null,
        onClick = { interval.value = null })
    // Each chip counts the places whose every value maps to iv through specialInterval, so two
    // matches read "iv 2".
    intervals.forEach { iv ->
        val n = listing.places
            .count { specialInterval(it.every) == iv }
        // Tapping the chip that is already selected sets the selection back to null, the same as
        // 全部.
        Chip("$iv $n", selected = interval.value == iv,
            onClick = { interval.value = if (interval.value == iv) null else iv })
    }
}
