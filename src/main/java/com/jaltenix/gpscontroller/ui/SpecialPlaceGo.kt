/*
 * Wraps an existing place in a no-argument click callback that forwards it to onGo.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable

@Composable
fun SpecialPlaceGo(onGo: (Place) -> Unit, place: Place) = { onGo(place) }
