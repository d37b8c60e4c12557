/*
 * Renders one place in a lazy list as an ItemRow with a pin icon, the place's name, its favorite
 * flag, its coordinates and a seed. The go and more callbacks are wrapped in SpecialViewGoAction
 * and SpecialViewMoreAction, both bound to the place. Each wrapper is remembered separately and
 * rebuilt only when its callback or the place changes. The index must lie within items, or the
 * lookup throws.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SpecialViewRow(private val items: List<Place>,
  private val onGo: (Place) -> Unit, private val onMore: (Place) -> Unit) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // When the caller has not already settled the scope bits, composer.changed(scope) chooses 4 or
    // 2. The index bits then get 32 or 16 in the same way.
    var dirty = if ((changed and 6) == 0) {
      (if (composer.changed(scope)) 4 else 2) or changed
    } else {
      changed
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skipping requires the 2, 16 and 128 bits to be set and bit 1 to be clear. For example, dirty
    // = 146 skips when the composer allows it, while 147 or 150 composes.
    if ((dirty and 0x93) == 146 &&
        composer.skipping
    ) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val place = items[index]
      composer.startReplaceGroup(-657254215)
      val name = place.name
      val favorite = place.favorite
      // Formats both values to five decimals using the default locale, so 25.0339639 and
      // 121.5644722 become "25.03396, 121.56447".
      val coords = "%.5f, %.5f".format(place.lat, place.lng)
      // The seed is the hash of the place's id, so places with equal ids always get the same seed.
      val seed = place.id.hashCode()
      composer.startReplaceGroup(-1129576680)
      val goInvalid = composer.changed(onGo) or composer.changed(place)
      var go = composer.rememberedValue()
      if (goInvalid || go === Composer.Empty) {
        go = SpecialViewGoAction(onGo, place)
        composer.updateRememberedValue(go)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1129575974)
      val moreInvalid = composer.changed(onMore) or composer.changed(place)
      var more = composer.rememberedValue()
      if (moreInvalid || more === Composer.Empty) {
        more = SpecialViewMoreAction(onMore, place)
        composer.updateRememberedValue(more)
      }
      composer.endReplaceGroup()
      ItemRow(
      icon = "pin",
      text = name,
      isFav = favorite,
      coords = coords,
      meta = "飛過去",
      seed = seed,
      onGo = go as Function0<Unit>,
      onMore = more as Function0<Unit>,
      composer = composer, i = 24582)
      // This closes the replace group opened before the place was read, after the two inner
      // callback groups have been closed.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
