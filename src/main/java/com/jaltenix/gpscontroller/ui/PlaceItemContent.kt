/*
 * Adds one row per place: tapping a row passes the place to onGo, and its menu stores a PLACE-kind
 * Item in the shared state.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun LazyListScope.placeItems(
    places: List<Place>,
    onGo: (Place) -> Unit,
    menuState: MutableState<Item?>
) {
    var menu by menuState
    // ItemRow gets "cup" when the category contains 咖啡, else "pin". Coordinates print to five
    // decimals, e.g. 25.0339644 becomes 25.03396, and a blank category adds nothing.
    items(places) { p ->
                    ItemRow(if (p.category.contains("咖啡")) "cup" else "pin", p.name, p.favorite,
                        "%.5f, %.5f".format(p.lat, p.lng) + (if (p.category.isNotBlank()) " · ${p.category}" else ""),
                        "傳送", p.id.hashCode(), onClick = { onGo(p) },
                        onMoreClick = { menu = Item(Library.Kind.PLACE, p.id, p.name, p.category, p.favorite) })
                }
}
