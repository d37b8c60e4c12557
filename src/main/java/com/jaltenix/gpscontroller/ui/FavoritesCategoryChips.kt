/*
 * Draws one selectable chip per label, with two fixed labels ahead of the given categories, and
 * stores the tapped label in the shared state.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// 類別單選（置頂 + 各類別）
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FavoritesCategoryChips(cats: List<String>, catState: MutableState<String>) {
    var cat by catState
    for (c in listOf("全部", "★ 最愛") + cats)
        // Selection compares label text, so duplicate labels highlight together.
        Chip(c, c == cat, onClick = { cat = c })
}
