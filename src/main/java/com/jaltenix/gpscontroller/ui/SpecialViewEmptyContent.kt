/*
 * Shows a single fixed line of body text at 13sp, in the theme's soft color, as a lazy-list item.
 * The text tells the user that the current filter matches no places. Its only input is the palette
 * c, and only c.soft is read from it.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

class SpecialViewEmptyContent(private val c: JaltenixColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Body("這個條件沒有地點", fontSize = 13.sp, color = c.soft)
    }
}
