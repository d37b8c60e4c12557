/*
 * Lays out one lazy-list item as a Column with 6dp spacing between children. The children are a
 * label, a FlowRow of interval chips, a 4dp gap, a second label and a FlowRow of region chips. The
 * interval chips get the intervals, intervalState and the listing; the region chips get the
 * listing, regions and regionState. Both chip groups therefore share one listing but read and
 * write separate selection states. The Column's layout node is created or reused directly through
 * the composer. Its measure policy, composition locals, key hash and modifier are pushed to the
 * node before any child is emitted, so the children are placed by the Column's policy.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SpecialViewContent(
    private val intervals: List<String>,
    private val intervalState: MutableState<String?>,
    private val listing: Warehouse.SpecialListing,
    private val regions: List<String>,
    private val regionState: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // This uses the same skip check as the chip contents: changed = 16 skips, and any value
        // with bit 1 set composes.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                954219744,
                changed,
                -1,
                "com.jaltenix.gpscontroller.ui.SpecialView.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:262)"
            )
        }
        // This spacing, together with Start alignment in the measure policy below, puts every
        // child 6dp apart along the Column's left edge.
        val vertical = Arrangement.spacedBy(6.dp)
        val intervals = intervals
        val intervalState = intervalState
        val listing = listing
        val regions1 = regions
        val regionState1 = regionState
        sourceInformationMarkerStart(
            composer,
            -483455358,
            "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
        )
        val modifier: Modifier = Modifier
        val columnMeasurePolicy = columnMeasurePolicy(
            vertical, Alignment.Companion.Start, composer, 0x6
        )
        // Column layout node
        sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
        )
        // These three values are read before the node is started, so they belong to the Column's
        // own position, locals and modifier rather than to a child.
        val currentCompositeKeyHash = composer.compoundKeyHash
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materialized = composer.materializeModifier(modifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
        )
        // The UI node can only be built through an Applier; if the composer has none,
        // invalidApplier stops composition here.
        if (composer.applier !is Applier<*>) invalidApplier()
        composer.startReusableNode()
        // On first composition a new node is built with ComposeUiNode.Constructor. On later
        // compositions the existing node at this position is reused, and only the setters below
        // update it.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(
            columnMeasurePolicy,
            ComposeUiNode.SetMeasurePolicy
        )
        updater.set(
            currentCompositionLocalMap,
            ComposeUiNode.SetResolvedCompositionLocals
        )
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is sent to the node only on insert or when it differs from the remembered
        // one. A recomposition at the same position therefore skips this update.
        if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
            composer.updateRememberedValue(currentCompositeKeyHash)
            composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materialized, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val columnScopeInstance: ColumnScope = ColumnScopeInstance
        Label(
            text = "多久可以拿一次",
            fontSize = 12.sp,
            composer = composer,
            i = 54,
            i1 = 0xC
        )
        FlowRow(
            modifier = null,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 0,
            maxLines = 0,
            overflow = null,
            content = rememberComposableLambda(
                2102028453,
                true,
                IntervalChipsContent(intervals, intervalState, listing),
                composer,
                54
            ),
            composer = composer,
            i = 1573296,
            i1 = 57
        )
        Spacer(modifier = Modifier.height(4.dp), composer, 6)
        Label(
            text = "地區",
            fontSize = 12.sp,
            composer = composer,
            i = 54,
            i1 = 0xC
        )
        FlowRow(
            modifier = null,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 0,
            maxLines = 0,
            overflow = null,
            content = rememberComposableLambda(
                -316170802,
                true,
                RegionChipsContent(listing, regions1, regionState1),
                composer,
                54
            ),
            composer = composer,
            i = 1573296,
            i1 = 57
        )
        // Markers close in reverse order of opening: first the Column body, then endNode for the
        // node started by startReusableNode, then the ReusableComposeNode, Layout and Column
        // markers.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
