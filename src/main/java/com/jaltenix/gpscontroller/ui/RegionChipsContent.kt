/*
 * Renders the region filter as chips inside a FlowRow: an "all" chip with the total place count,
 * then one chip per region with its own count. The selection lives in the shared regionState,
 * where null means no region filter. Tapping a chip writes to that state, and Compose then
 * recomposes the chips with the new selection. Click handlers are remembered, so the same lambdas
 * are reused across recompositions instead of being rebuilt each time.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class RegionChipsContent(
    private val listing: Warehouse.SpecialListing.Full,
    private val regions: List<String>,
    private val regionState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // The total is taken from the full place list, so with 40 places the label ends in "40".
        val places = listing.places
        // The clearing lambda captures only the state holder, which does not change, so it is
        // created once and then reused.
        val clearRegion = remember { { regionState.value = null } }
        Chip("全部 ${places.size}", selected = regionState.value == null, onClick = clearRegion)
        for (region in regions) {
            // Places are counted by exact string match on region, so places in regions A, A and B
            // give the A chip the text "A 2". Each composition rescans every place once per
            // region.
            val n = places.count { place -> place.region == region }
            // The remembered handler is rebuilt when the region string for this slot changes, so a
            // chip never toggles a stale region.
            val next = remember(region) {
                // Tapping the selected region clears the filter, otherwise selects it
                { regionState.value = if (regionState.value == region) null else region }
            }
            Chip("$region $n", selected = regionState.value == region, onClick = next)
        }
    }
}
