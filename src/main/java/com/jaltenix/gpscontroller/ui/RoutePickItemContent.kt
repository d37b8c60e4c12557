/*
 * Renders one saved-route entry of a lazy list: invoke takes an item index, sums the route's leg
 * distances and shows a PickRow with an optional star, the name, the length and the point count.
 * The shared open state holds the id of the expanded route, and the row's click handler receives
 * it. Only while that id matches this route are the two action pills shown. Both pills share the
 * busy flag, coroutine scope, context, app state and onDone, and the second also receives loop.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class RoutePickItemContent(
    val items: List<SavedRoute>,
    val open: MutableState<String?>,
    val coroutineScope: CoroutineScope,
    val ctx: Context,
    val onDone: () -> Unit,
    val state: AppState,
    val busy: MutableState<Boolean>,
    val loop: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // zipWithNext pairs neighbouring points, so 3 points give 2 legs; 0 or 1 point gives 0,
        // and the sum is divided by 1000 for the km label.
        val r = items[i]; val dist = r.points.zipWithNext { a, b -> distanceMeters(a,b) }.sum()/1000
        Column {
            PickRow(
                (if (r.favorite) "★ " else "") + r.name,
                "%.1f 公里 · %d 點".format(dist, r.points.size),
                open.value == r.id,
                remember(r) { RouteToggle(r, open) })
            // 該行已展開才出現兩顆按鈕
            if (open.value == r.id) Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Each handler is remembered, so recomposition reuses it until one of its keys
                // changes.
                ActionPill("📍 飛到起點", primary = false, modifier = Modifier.weight(1f), onClick = remember(r, coroutineScope, ctx, onDone, state) { RouteTeleport(r, ctx, state, coroutineScope, busy, onDone) })
                ActionPill("▶ 飛過去開始", primary = true, modifier = Modifier.weight(1f), onClick = remember(coroutineScope, ctx, onDone, r, state) { RouteStart(r, ctx, state, loop, coroutineScope, busy, onDone) })
            }
        }
    }
}
