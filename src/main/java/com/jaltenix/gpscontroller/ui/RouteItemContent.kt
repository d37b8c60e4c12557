/*
 * Adds one row per saved route: tapping a row passes the route to onRoute, and its menu stores a
 * ROUTE-kind Item in the shared state.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun LazyListScope.routeItems(
    routes: List<SavedRoute>,
    onRoute: (SavedRoute) -> Unit,
    menuState: MutableState<Item?>
) {
    var menu by menuState
    // The subtitle shows meters as kilometres with two decimals, e.g. 1234 gives 1.23 km, and
    // appends the category only when it is not blank.
    items(routes) { r ->
                    ItemRow("rt", r.name, r.favorite,
                        "%.2f km%s".format(r.meters /1000.0,
                            if (r.category.isNotBlank()) " · ${r.category}" else ""),
                        "預覽", r.id.hashCode(), onClick = { onRoute(r) },
                        onMoreClick = { menu = Item(Library.Kind.ROUTE, r.id, r.name, r.category, r.favorite) })
                }
}
