/*
 * Renders the region filter as chips inside a FlowRow: an "all" chip with the total place count,
 * then one chip per region with its own count. The selection lives in the shared regionState,
 * where null means no region filter. Tapping a chip writes to that state, and Compose then
 * recomposes the chips with the new selection. Click handlers are stored in the composer's
 * remembered slots, so the same lambdas are reused across recompositions instead of being rebuilt
 * each time.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class RegionChipsContent(
    private val listing: Warehouse.SpecialListing,
    private val regions: List<String>,
    private val regionState: MutableState<String?>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // The body is skipped only when bit 16 is set, bit 1 is clear and the composer allows
        // skipping. For example, changed = 16 masks to 16 and returns early, while changed = 17
        // masks to 17 and composes.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -316170802,
                changed,
                -1,
                "com.jaltenix.gpscontroller.ui.SpecialView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:271)"
            )
        }
        // The total is taken from the full place list, so with 40 places the label ends in "40".
        // The listing must be a SpecialListing.Full, or this cast throws.
        val all = "全部 ${(listing as Warehouse.SpecialListing.Full).places.size}"
        val noRegion = regionState.value == null
        composer.startReplaceGroup(1606515612)
        val state = regionState
        // The clearing lambda captures only the state holder, which does not change, so it is
        // created once when the slot is empty and then reused.
        var clearRegion = composer.rememberedValue()
        if (clearRegion === Composer.Empty) {
            clearRegion = { state.value = null }
            composer.updateRememberedValue(clearRegion)
        }
        composer.endReplaceGroup()
        Chip(
            text = all,
            selected = noRegion,
            onClick = clearRegion as Function0<Unit>,
            modifier = null,
            composer = composer,
            i = 3072,
            i1 = 0x4
        )
        val it: Iterable<String> = regions
        val r = listing
        val rc = regionState
        for (region in it) {
            // Places are counted by exact string match on region, so places in regions A, A and B
            // give the A chip the text "A 2". Each composition rescans every place once per
            // region.
            val n = (r as Warehouse.SpecialListing.Full).places.count { place -> place.region == region }
            val chip = region + " " + n
            val selected = rc.value == region
            composer.startReplaceGroup(347108275)
            // The remembered handler is rebuilt when the region string for this slot changes, so a
            // chip never toggles a stale region.
            val isInvalid = composer.changed(region)
            var next = composer.rememberedValue()
            if (isInvalid || next === Composer.Empty) {
                // Tapping the selected region clears the filter, otherwise selects it
                next = { rc.value = if (rc.value == region) null else region }
                composer.updateRememberedValue(next)
            }
            composer.endReplaceGroup()
            Chip(
                text = chip,
                selected = selected,
                onClick = next as Function0<Unit>,
                modifier = null,
                composer = composer,
                i = 0,
                i1 = 0x4
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
