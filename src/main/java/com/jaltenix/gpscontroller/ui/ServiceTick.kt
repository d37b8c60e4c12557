/*
 * Sends one account heartbeat, and clears Account.bgBeat even if it throws.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context

suspend fun serviceTick(app: Context) {
    try {
        Account.heartbeat(app)
    } finally {
        Account.bgBeat.set(false)
    }
}
