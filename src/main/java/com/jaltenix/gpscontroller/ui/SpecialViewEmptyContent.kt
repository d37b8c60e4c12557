/*
 * Shows a single fixed line of body text at 13sp, in the theme's soft color, as a lazy-list item.
 * The text tells the user that the current filter matches no places. Its only input is the palette
 * c, and only c.soft is read from it.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

class SpecialViewEmptyContent(private val c: JaltenixColors) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // This uses the same skip check as the other items: changed = 16 skips, and changed = 17
        // composes the text.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1572844955,
                changed,
                -1,
                "com.jaltenix.gpscontroller.ui.SpecialView.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:278)"
            )
        }
        Body(
            text = "這個條件沒有地點",
            fontSize = 13.sp,
            color = c.soft,
            fontStyle = null,
            weight = null,
            fontFamily = null,
            maxLines = 0,
            composer = composer,
            i = 54,
            i1 = 120
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
