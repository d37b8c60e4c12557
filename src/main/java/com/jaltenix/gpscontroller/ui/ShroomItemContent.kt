/*
 * Adds one keyed row per item, routing each row's claim, fly and release actions to shared dialog
 * state or navigation.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

// 訂閱清單的每一排：認領確認、飛過去、取消認領
fun LazyListScope.shroomItems(
    items: List<Warehouse.Item>,
    l: Warehouse.Listing.Subscriber,
    onGo: (Place) -> Unit,
    confirm: MutableState<Warehouse.Item?>,
    releasing: MutableState<Warehouse.Item?>,
) {
    // Rows are keyed by id.
    items(items, key = { it.id }) { item ->
        ShroomRow(
            item,
            l.maxClaims,
            { confirm.value = item },
            { fly(onGo, item) },
            { releasing.value = item },
        )
    }
}
