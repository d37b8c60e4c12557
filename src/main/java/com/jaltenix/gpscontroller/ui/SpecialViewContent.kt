/*
 * Lays out one lazy-list item as a Column with 6dp spacing between children. The children are a
 * label, a FlowRow of interval chips, a 4dp gap, a second label and a FlowRow of region chips. The
 * interval chips get the intervals, intervalState and the listing; the region chips get the
 * listing, regions and regionState. Both chip groups therefore share one listing but read and
 * write separate selection states.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SpecialViewContent(
    private val intervals: List<String>,
    private val intervalState: MutableState<String?>,
    private val listing: Warehouse.SpecialListing.Full,
    private val regions: List<String>,
    private val regionState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This spacing, together with the Column's Start alignment, puts every child 6dp apart
        // along the Column's left edge.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label("多久可以拿一次", fontSize = 12.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { SpecialIntervalChips(intervals, intervalState, listing) }
            Spacer(Modifier.height(4.dp))
            Label("地區", fontSize = 12.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { RegionChipsContent(listing, regions, regionState)(this) }
        }
    }
}
