/*
 * Maps a list index to the content type of the item there through contentType; an index outside
 * items throws.
 */
package com.jaltenix.gpscontroller.ui

class SpecialViewTypeOf(private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
