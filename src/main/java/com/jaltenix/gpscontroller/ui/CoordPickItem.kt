/*
 * Renders the place at a lazy-list index as a pick row whose click callback is a CoordPickSelect
 * for that place.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class CoordPickItem(private val items: List<Place>, private val scope: CoroutineScope, private val ctx: Context, private val state: AppState, private val onDone: () -> Unit, private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val place: Place = items[index]
        // Favorites get a star before the name.
        val star = if (place.favorite) "★ " else ""
        // Subtitle: non-blank category followed by the coordinates.
        PickRow(
            "$star${place.name}",
            listOfNotNull(place.category.takeIf {
                // A category "Park" at 25.03361, 121.565 gives "Park · 25.0336, 121.5650"; a blank
                // category becomes null and is dropped.
                it.isNotBlank()
            }, String.format("%.4f, %.4f", place.lat, place.lng)).joinToString(" · "),
            null,
            remember(scope, ctx, state, onDone, place) {
                // Remembered, so the same callback object survives recomposition until the scope,
                // context, state, onDone or place changes.
                CoordPickSelect(place, scope, busy, ctx, state, onDone)
            }
        )
    }
}
