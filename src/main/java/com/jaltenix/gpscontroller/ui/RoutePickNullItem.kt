/*
 * Item function that ignores its argument and always returns null.
 */
package com.jaltenix.gpscontroller.ui

object RoutePickNullItem : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
