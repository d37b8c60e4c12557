/*
 * Builds one lazy-list row for a special entry. Tapping the row passes the entry to onGo, and the
 * add action moves the entry's saved doable state forward through AppState.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Row content for one entry of the special list in SpecialView.
 */
class SpecialItemContent(
    private val items: List<Warehouse.Special>,
    private val onGo: (Warehouse.Special) -> Unit,
    private val state: AppState,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Null fields drop out, so an entry with only region and reward set gives "region ·
        // reward". The until value gets a prefix before the parts are joined.
        val sub = listOfNotNull(s.region, s.reward, s.every,
            s.until?.let { "到 $it" }).joinToString(" · ")
        // For add, a missing saved value counts as 0. With three doable states (lastIndex 2), a
        // stored 2 wraps to 0.
        ItemRow("pin", s.name, false, sub, "飛過去", s.name.hashCode(),
            onClick = { onGo(s) },
            onMoreClick = {  // cycle through the doable states, wrapping back to 0
                val d = Meta.normalizeDoable(Meta.load(ctx)[s.name] ?: 0)
                val max = Meta.doableStates(s).lastIndex
                val newState = if (d >= max) 0 else d + 1
                state.updateDoable(s.name, newState)
            })
    }
}
