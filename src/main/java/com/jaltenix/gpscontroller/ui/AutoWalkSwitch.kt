/*
 * Shows a switch for the auto-walk setting, mirroring the value read from Steps in Compose state
 * and writing changes back through Steps.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class AutoWalkSwitch(
    private val ctx: Context,
) {
    @Composable
    fun Content() {
        var autoWalk by remember { mutableStateOf(Steps.autoWalk(ctx)) }
        Switch(
            autoWalk,
            remember(ctx) {
                { v: Boolean ->
                    autoWalk = v
                    // Local state is set first so the switch redraws at once; remember(ctx) keeps
                    // one callback until ctx changes.
                    Steps.setAutoWalk(ctx, v)
                }
            },
        )
    }
}
