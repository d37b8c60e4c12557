/*
 * Renders one place in a lazy list as an ItemRow with a pin icon, the place's name, its favorite
 * flag, its coordinates and a seed. The go and more callbacks are wrapped in SpecialPlaceGo
 * and SpecialPlaceMore, both bound to the place. These wrappers are composables, so they are
 * built on each composition rather than remembered. The index must lie within items, or the
 * lookup throws.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SpecialViewRow(private val items: List<Place>,
  private val onGo: (Place) -> Unit, private val onMore: (Place) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val place = items[index]
    // Formats both values to five decimals using the default locale, so 25.0339639 and
    // 121.5644722 become "25.03396, 121.56447".
    val coords = "%.5f, %.5f".format(place.lat, place.lng)
    // The seed is the hash of the place's id, so places with equal ids always get the same seed.
    val seed = place.id.hashCode()
    ItemRow("pin", place.name, place.favorite, coords, "飛過去", seed,
      onClick = SpecialPlaceGo(onGo, place), onMoreClick = SpecialPlaceMore(onMore, place))
  }
}
