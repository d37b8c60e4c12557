/*
 * Draws one library list row: a round icon badge, a title and subtitle column, a label pill and an
 * overflow button. Every decorated part switches on mc.cartoon between mBox styling and a plain
 * rounded background. The row and the label pill both call onClick, while only the overflow button
 * calls onMoreClick.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

// A library row with an icon, a title, a subtitle, a label and a more button.
@Composable
private fun ItemRow(icon: String, title: String, selected: Boolean, subtitle: String, label: String, colorIndex: Int, onClick: () -> Unit, onMoreClick: () -> Unit) {
    val mc = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    // Indexed with colorIndex and 3, so any Int picks one of the four, e.g. 5 gives 1 (a2) and -1
    // gives 3 (a4).
    val tagColors = listOf(mc.a3, mc.a2, mc.a1, mc.a4)
    // clickable sits before padding, so the padded area is part of the tap target too; the end
    // padding is only 4dp because the overflow button adds its own.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (mc.cartoon) Modifier.mBox(mc, shapes, radius = 16.dp, seed = colorIndex,) else Modifier
                .background(mc.surface, RoundedCornerShape(16.dp)))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 40dp box with a 20dp corner radius is a circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .then(if (mc.cartoon) Modifier.mBox(mc, shapes, tagColors[colorIndex and 3], 20.dp, false, seed = 2) else Modifier.background(mc.bg, RoundedCornerShape(20.dp))),
            contentAlignment = Alignment.Center
        ) {
            // The icon is drawn in onAccent on the cartoon badge and in ink on the plain
            // background.
            LineIcon(icon, if (mc.cartoon) mc.onAccent else mc.ink)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the leftover width, pushing the label and overflow button to the row's
        // end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A selected item gets a star prefixed to its title.
            Body(
                (if (selected) "★ " else "") + title,
                fontSize = 16.sp,
                weight = FontWeight.Medium
            )
            Body(subtitle, fontSize = 12.sp, color = mc.soft)
        }
        // The label pill has its own clickable with the same onClick as the row.
        Box(
            modifier = Modifier
                .then(
                    if (mc.cartoon) Modifier.mBox(
                        mc,
                        shapes,
                        mc.a4,
                        radius = 12.dp,
                        colorIndex = 6
                    ) else Modifier.background(mc.ink, RoundedCornerShape(14.dp))
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 11.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Label(label, 13.sp, if (mc.cartoon) mc.onAccent else mc.bg)
        }
        // overflow button
        Box(
            modifier = Modifier
                .clickable(onClick = onMoreClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only this box calls onMoreClick rather than onClick.
            Body("⋯", fontSize = 20.sp, weight = FontWeight.Medium)
        }
    }
}
