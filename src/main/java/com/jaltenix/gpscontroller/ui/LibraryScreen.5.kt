/*
 * Shows a modal menu of actions for one library item, drawn over a dimmed scrim. A local state
 * string decides, on each recomposition, whether to draw the menu or one of three follow-up
 * dialogs. Every action handler receives the context, the item, the shared AppState and onDismiss,
 * so each path closes the menu itself.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

// Context menu for a library item; rename, delete and category each switch the menu to their own dialog.
@Composable
private fun ItemMenu(
    state: AppState,
    item: Item,
    onDismiss: () -> Unit
) {
    val colors = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val context = LocalContext.current
    // Starts as "menu"; any value other than the three dialog names falls through to drawing the
    // menu. The state is local, so it starts over as "menu" whenever ItemMenu re-enters
    // composition.
    var menu by remember { mutableStateOf("menu") }
    // Picks the noun used in the delete dialog's warning: one word for places, another for every
    // other kind.
    val kindLabel = if (item.kind == Library.Kind.PLACE) "地點" else "路線"

    // Rows set this state rather than opening dialogs directly; the resulting recomposition lands
    // in one of these branches.
    when (menu) {
        "rename" -> {
            // The dialog's dismiss is the outer onDismiss, so cancelling closes the whole menu
            // instead of going back to the list of actions.
            SaveDialog(
                suggested = item.name,
                title = "改名",
                onDismiss = onDismiss,
                onSave = { name -> onRename(context, item, state, onDismiss, name) }
            )
            // The early return keeps the scrim and menu from being drawn behind the dialog.
            return
        }
        "delete" -> {
            ConfirmDialog(
                title = "刪除「${item.name}」？",
                message = "刪除後，下次推送到電腦時電腦上的這個$kindLabel 也會一起刪掉。",
                confirmLabel = "刪除",
                onDismiss = onDismiss,
                onConfirm = { onDelete(context, item, state, onDismiss) }
            )
            return
        }
        "category" -> {
            CategoryDialog(
                item = item,
                onDismiss = onDismiss,
                onPick = { cat -> onCategory(context, item, state, onDismiss, cat) }
            )
            return
        }
    }

    // The Scrim
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Order matters: padding before the background leaves a margin around the box, while the
        // vertical padding after verticalScroll sits inside the scrolling content.
        val dialogModifier = Modifier
            .padding(28.dp)
            .fillMaxWidth()
            .then(
                if (colors.cartoon) Modifier.mBox(colors, shapes, radius = 20.dp, seed = 71)
                else Modifier.background(colors.surface, RoundedCornerShape(22.dp))
            )
            .clickable(enabled = false) {}
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp)

        Column(
            modifier = dialogModifier
        ) {
            Title(item.name, 20.sp, false, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            Spacer(Modifier.height(6.dp))

            MenuRow("✏️  改名") {
                menu = "rename"
            }

            // 只有地点 (Place) 可以成为特殊地点
            if (item.kind == Library.Kind.PLACE) {
                // Membership is an exact match on the category string, and the same flag drives
                // both the row label and the value handed to onSpecialPlace.
                val isSpecial = item.category == "⭐ 特殊地點"
                MenuRow(if (isSpecial) "⭐  移出特殊地點" else "⭐  加入特殊地點") {
                    onSpecialPlace(context, item, isSpecial, state, onDismiss)
                }
            }

            // A blank category gives no suffix; a category "Work" appends a note naming "Work" as
            // the current category.
            val curCatStr = if (item.category.isBlank()) "" else "（目前：${item.category}）"
            MenuRow("\uD83D\uDDC2  移動到分類$curCatStr") {
                menu = "category"
            }
            val favOn = item.favorite
            // Unlike rename, delete and category, this row and the special-place row call their
            // handlers straight away without a dialog.
            MenuRow(if (favOn) "☆  取消最愛" else "★  設為最愛") {
                onFavorite(context, item, state, onDismiss)
            }

            // Red marks the only destructive action; it still opens a confirmation before anything
            // is removed.
            MenuRow("\uD83D\uDDD1  刪除", color = Color(0xFFE4572E)) {
                menu = "delete"
            }
        }
    }
}
