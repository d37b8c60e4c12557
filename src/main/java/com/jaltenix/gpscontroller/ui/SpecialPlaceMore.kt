/*
 * Wraps a place in a no-argument click callback that forwards it to onMore.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable

@Composable
fun SpecialPlaceMore(onMore: (Place) -> Unit, place: Place) = { onMore(place) }
