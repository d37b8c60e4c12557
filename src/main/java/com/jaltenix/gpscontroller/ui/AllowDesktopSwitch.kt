/*
 * Renders a switch bound to the allowDesktop flag and sends toggles through chooseAllowDesktop
 * rather than setting the flag directly.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable

/** 允許「電腦模式」的開關。 */
@Composable
fun AllowDesktopSwitch(state: AppState) {
    val allow = state.allowDesktop
    Switch(checked = allow, onChange = { state.chooseAllowDesktop(it) })
}
