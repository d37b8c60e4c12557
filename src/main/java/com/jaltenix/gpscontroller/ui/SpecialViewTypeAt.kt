/*
 * Maps a list index to the content type of the item there; an index outside items throws.
 */
package com.jaltenix.gpscontroller.ui

class SpecialViewTypeAt(private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
