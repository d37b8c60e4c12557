/*
 * Turns a list index into the content type computed for that item.
 */
package com.jaltenix.gpscontroller.ui

class RoutePickContentType(private val contentType: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
