/*
 * Each menu action writes one change through Library, keyed by the item's kind and id, and then
 * goes through one shared finish step. That step refreshes the app state, shows a short toast and
 * closes the menu through onDone, so every handler ends the same way.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Action handlers of the item menu (rename, delete, category and favourite changes) and the
// menu row composable that the menu uses.

// Reports a finished library change: refreshes the library, shows the message and closes the menu.
private fun itemMenuDone(state: AppState, context: Context, onDone: () -> Unit, message: String) {
    // The state is told about the change before the toast and onDone run, so the library is
    // refreshed by the time the menu closes.
    state.libraryChanged(); Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); onDone()
}

private fun renameItem(context: Context, item: Item, state: AppState, onDone: () -> Unit, n: String) {
    Library.rename(context, item.kind, item.id, n)
    // The toast repeats the new name exactly as passed in, with no trimming or check done here.
    itemMenuDone(state, context, onDone, "已改名為「$n」")
}

private fun deleteItem(context: Context, item: Item, state: AppState, onDone: () -> Unit) {
    Library.delete(context, item.kind, item.id)
    // The name comes from the Item passed in, so the message can still show it after the stored
    // entry is gone.
    itemMenuDone(state, context, onDone, "已刪除「${item.name}」")
}

private fun moveItemToCategory(context: Context, item: Item, state: AppState, onDone: () -> Unit, cat: String) {
    Library.setCategory(context, item.kind, item.id, cat)
    // A blank category means no category: for example, "" gives the message 已移出分類 instead of
    // naming a category.
    itemMenuDone(state, context, onDone, if (cat.isBlank()) "已移出分類" else "已移到「$cat」")
}

// Moves the item into the special-places category, or out of it when it is already there.
private fun toggleSpecialPlace(context: Context, item: Item, isSp: Boolean, state: AppState, onDone: () -> Unit) {
    // Moving out sets a blank category rather than restoring an earlier one, so the item ends up
    // with no category.
    Library.setCategory(context, item.kind, item.id, if (isSp) "" else "⭐ 特殊地點")
    itemMenuDone(state, context, onDone, if (isSp) "已移出特殊地點" else "已加入特殊地點")
}

private fun toggleFavorite(context: Context, item: Item, state: AppState, onDone: () -> Unit) {
    Library.setFavorite(context, item.kind, item.id, !item.favorite)
    // item is not updated here, so its old favorite flag picks the message: false is stored as
    // true and shows 已設為最愛.
    itemMenuDone(state, context, onDone, if (item.favorite) "已取消最愛" else "已設為最愛（會排在最前面）")
}

/**
 * The click area spans the full width and includes the padding, so the whole row reacts to a tap;
 * a null color is passed straight on to Body.
 */
@Composable
private fun MenuRow(text: String, color: Color? = null, onClick: () -> Unit) = Box(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 13.dp)
) { Body(text, 16.sp, color) }
