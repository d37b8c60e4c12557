/*
 * Builds a click handler that makes a place the menu target by storing a PLACE-kind Item in the
 * shared state.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun placeMenuAction(p: Place, menuState: MutableState<Item?>): () -> Unit {
    var menu by menuState
    return {
        menu = Item(Library.Kind.PLACE, p.id, p.name, p.category, p.favorite)
    }
}
