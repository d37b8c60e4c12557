/*
 * Returns a click callback that wraps the recommended spot as a Place with a "rec-" id and passes
 * it to onGo.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable

@Composable
private fun SpecialRecGo(onGo: (Place) -> Unit, sp: Warehouse.Special) =
    { onGo(Place("rec-${sp.name}", sp.name, sp.region, sp.lat, sp.lng)) }
