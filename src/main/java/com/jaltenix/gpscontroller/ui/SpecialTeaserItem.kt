/*
 * Shows the subscription teaser, giving the total recommended-spot count and the per-region
 * counts, followed by a subscribe button.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

@Composable
fun SpecialTeaserItem(listing: Warehouse.SpecialListing.Teaser, colors: JaltenixColors) {
    // Each entry becomes "key value", joined with 、 in the map's iteration order, so {A=3, B=2}
    // gives "A 3、B 2".
    val regions = listing.regions.entries.joinToString("、") { "${it.key} ${it.value}" }
    Body(
        "訂閱會員可以看到 ${listing.total} 個推薦地點：$regions。" +
            "點一下就能飛過去，清單會持續更新。",
        13.5.sp, colors.soft
    )
    Spacer(Modifier.height(10.dp))
    SubscribeButton()
}
