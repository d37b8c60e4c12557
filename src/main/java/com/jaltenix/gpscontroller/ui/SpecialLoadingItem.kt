/*
 * Shows small, soft "loading" body text for the special listing's loading state.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

@Composable private fun SpecialLoadingItem(colors: JaltenixColors) =
    Body("載入中…", 13.sp, colors.soft)
