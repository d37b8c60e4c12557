/*
 * A content-type function that ignores its item and returns null for every item.
 */
package com.jaltenix.gpscontroller.ui

object SpecialViewDefaultType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
