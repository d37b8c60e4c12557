/*
 * Orders specials by the position of their every value's interval in SPECIAL_INTERVALS. An
 * interval not in the list gets index -1 and sorts first.
 */
package com.jaltenix.gpscontroller.ui

internal class SpecialIntervalComparator : Comparator<Warehouse.Special> {
    override fun compare(a: Warehouse.Special, b: Warehouse.Special): Int {
        val ai = SPECIAL_INTERVALS.indexOf(specialInterval(a.every))
        val bi = SPECIAL_INTERVALS.indexOf(specialInterval(b.every))
        return compareValues(ai, bi)
    }
}
