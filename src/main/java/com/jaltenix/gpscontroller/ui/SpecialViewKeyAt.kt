/*
 * Maps a list index to the key of the item there by applying key; an index outside items throws.
 */
package com.jaltenix.gpscontroller.ui

class SpecialViewKeyAt(private val key: Function1<Any?, Any?>,
  private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
