/*
 * Wraps a place into a no-argument click handler that passes it to onGo.
 */
package com.jaltenix.gpscontroller.ui

internal fun placeGoAction(onGo: (Place) -> Unit, p: Place): () -> Unit = {
    onGo(p)
}
