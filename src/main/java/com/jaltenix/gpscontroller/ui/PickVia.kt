/*
 * Names the ways the picker can be reached; only Blocked carries data, the text of its reason.
 */
package com.jaltenix.gpscontroller.ui

/** How the picker is reached; Blocked carries the reason it is not available. */
sealed class PickVia {
    object App : PickVia()
    object Desktop : PickVia()
    data class Blocked(val reason: String) : PickVia()
}
