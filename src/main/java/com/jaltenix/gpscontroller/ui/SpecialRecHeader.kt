/*
 * Draws the recommended-spots heading after a 6dp gap, adding an update stamp to the title when
 * one is available.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SpecialRecHeader(rec: MutableState<Warehouse.SpecialListing>) {
    Spacer(Modifier.height(6.dp))
    // Only a Full listing carries an update time, so other listing states or a null time leave the
    // suffix empty.
    val stamp = (rec.value as? Warehouse.SpecialListing.Full)?.updated
        ?.let { "（$it 更新）" }.orEmpty()
    Label("推薦地點$stamp", 13.sp)
}
