/*
 * Holds small helpers for a library screen: extension accessors that read and write Boolean,
 * String and listing states, a toggle that flips one Boolean state and saves it to
 * SharedPreferences, and a Chip composable that draws a tappable pill. The pill's fill, border and
 * text colour follow its on flag and the current theme.
 */
package com.jaltenix.gpscontroller.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

// Accessors for SpecialView's remembered states; the toggle also persists the guide flag.
private fun MutableState<Boolean>.readGuideOpen() = value
private fun MutableState<Boolean>.writeGuideOpen(v: Boolean) { value = v }
private fun MutableState<Boolean>.readGuideFlag() = value
private fun MutableState<Boolean>.writeGuideFlag(v: Boolean) { value = v }
private fun MutableState<Boolean>.toggleGuideOpen(
    prefs: SharedPreferences
) {
    // The state is flipped before the preference write, so the read on the next line saves the new
    // value rather than the old one.
    writeGuideFlag(!readGuideFlag())
    // apply() saves in the background, so the in-memory state changes at once even while the write
    // is still pending.
    prefs.edit().putBoolean("special_guide_open", readGuideFlag()).apply()
}

private val MutableState<Warehouse.SpecialListing>.specialListing: Warehouse.SpecialListing
    get() = value
private val MutableState<String>.specialName: String get() = value
private val MutableState<String>.specialCode: String get() = value

// Small toggle pill.
@Composable
private fun Chip(
    label: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val m = LocalJaltenixColors.current
    val s = LocalJaltenixShapes.current
    // With cartoon set, mBox is seeded by label.hashCode(), so a label gets the same seed on every
    // recomposition. Otherwise a 99.dp radius fully rounds the ends of any chip under 198.dp tall.
    val chipBase =
        if (m.cartoon) {
            Modifier.mBox(
                m, s,
                fill = if (on) (if (m.dark) m.a4 else m.ink) else m.surface,
                14.dp,
                seed = label.hashCode()
            )
        } else {
            Modifier
                .background(if (on) m.ink else Color.Transparent, RoundedCornerShape(99.dp))
                .border(1.dp, if (on) m.ink else m.line, RoundedCornerShape(99.dp))
        }
    Box(
        modifier
            .then(chipBase)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Body(
            label, fontSize = 14.sp,
            color = if (on) { if (m.cartoon) (if (m.dark) m.onAccent else m.a4) else m.bg } else m.ink,
            weight = FontWeight.Medium
        )
    }
}
