/*
 * Shows an Error listing's message as soft body text at 13sp.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

/**
 * The listing must be an Error, because any other kind makes the cast throw.
 */
@Composable
private fun SpecialErrorItem(listing: Warehouse.SpecialListing, colors: JaltenixColors) =
    Body((listing as Warehouse.SpecialListing.Error).message, 13.sp, colors.soft)
