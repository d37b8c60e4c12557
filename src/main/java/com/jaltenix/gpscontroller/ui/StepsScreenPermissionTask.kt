/*
 * Rechecks permissions into the shared granted state before incrementing refresh, so anything
 * reloading on the counter already sees the new result.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class StepsScreenPermissionTask(
    private val ctx: Context,
    private val granted: MutableState<Boolean>,
    private val refresh: MutableLongState,
) {
    suspend fun run() {
        granted.value = Steps.hasPermissions(ctx)
        // Bump the counter so dependent state is reloaded
        refresh.longValue++
    }
}
