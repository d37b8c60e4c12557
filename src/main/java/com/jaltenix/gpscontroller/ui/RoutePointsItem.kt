/*
 * Renders one row of an editable route list for the point at index in the shared pts state.
 * Tapping the row sends that point to onFly. The start-from label sends the route from this point
 * onward to onStartFrom, and the cross deletes the point by writing a new list back into pts. p
 * and index are fixed when the row is composed, while the click handlers read pts again at the
 * moment of the click.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

@Composable
fun LazyItemScope.RoutePointsItem(
    index: Int,
    colors: JaltenixColors,
    onFly: (Pair<Double, Double>) -> Unit,
    pts: MutableState<List<Pair<Double, Double>>>,
    onStartFrom: (List<Pair<Double, Double>>) -> Unit,
    context: Context,
) {
    val p = pts.value[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg, RoundedCornerShape(12.dp))
            .clickable { onFly(p) }
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Index 0 is checked before lastIndex, so a one-point list gets the start label. Middle
        // points are numbered from one, so index 2 shows "3".
        val lab = when (index) {
            0 -> "起點"
            pts.value.lastIndex -> "終點"
            else -> "${index + 1}"
        }
        Body(lab, 13.sp, weight = FontWeight.Medium, modifier = Modifier.width(40.dp))
        Body(String.format("%.5f, %.5f", p.first, p.second), 12.5.sp, color = colors.soft, modifier = Modifier.weight(1f))
        Body("▶ 從這開始", 12.5.sp, color = colors.ink, modifier = Modifier
            .clickable { onStartFrom(pts.value.drop(index)) }
            .padding(horizontal = 6.dp, vertical = 6.dp))
        Body("✕", 16.sp, color = colors.a1, modifier = Modifier
            .clickable {
                // Deletion is refused at two points or fewer, so the route always keeps at least
                // two. A modified copy is assigned instead of mutating the list in place, because
                // only a new value written to the MutableState triggers recomposition.
                if (pts.value.size <= 2) {
                    Toast.makeText(context, "路線至少要 2 個點", Toast.LENGTH_SHORT).show()
                } else {
                    pts.value = pts.value.toMutableList().also { it.removeAt(index) }
                }
            }
            .padding(horizontal = 8.dp, vertical = 6.dp))
    }
}
