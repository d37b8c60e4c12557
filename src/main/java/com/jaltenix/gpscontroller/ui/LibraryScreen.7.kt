/*
 * Shows a modal over the whole screen for moving one item into a category. The user either taps
 * one of the names that Library.categories returns for the item's kind, or types a new name. The
 * chosen name leaves only through onSelect. The dialog neither stores the choice nor closes
 * itself, so the caller must save the change and remove the dialog. Every surface switches between
 * a hand-drawn mBox look and plain rounded backgrounds, depending on colors.cartoon.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox
import com.jaltenix.gpscontroller.ui.theme.SansTc

// Dialog for moving an item into an existing category or a newly typed one.
// An empty category name stands for "uncategorized".
@Composable
private fun CategoryDialog(
    item: Item,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val colors = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val context = LocalContext.current
    // remember has no keys, so the category list is read once when the dialog enters composition.
    // It does not reload if Library changes, or if item.kind changes, while the dialog stays open.
    val categories = remember { Library.categories(context, item.kind) }
    // The typed name lives only in this dialog's state and is dropped when the dialog leaves
    // composition.
    var newName by remember { mutableStateOf("") }
    // A translucent scrim fills the screen, and a tap on it calls onDismiss, the same as the
    // cancel button.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 560dp tall. Past that, only the category list below shrinks, so
        // the title, the input row and the buttons stay visible.
        Column(
            modifier =
                Modifier
                    .padding(24.dp)
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .then(
                        if (colors.cartoon) {
                            Modifier.mBox(colors, shapes, radius = 20.dp, seed = 73)
                        } else {
                            Modifier.background(colors.surface, RoundedCornerShape(22.dp))
                        },
                    )
                    .clickable(enabled = false, onClick = {})
                    .padding(18.dp),
        ) {
            Title("移動到分類", fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            // weight(1f, fill = false) lets a short list take just its own height. A long list
            // takes the space left under the cap and scrolls inside it.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // The empty string is put first, so the uncategorized row always heads the list,
                // even when Library returns no categories.
                for (cat in listOf("") + categories) {
                    // Keyed on onSelect and cat, each row keeps the same click lambda across
                    // recompositions. It gets a new one only when the callback or that row's name
                    // changes.
                    val selectCat = remember(onSelect, cat) { { onSelect(cat) } }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = selectCat)
                                .padding(vertical = 11.dp),
                    ) {
                        // The filled dot marks the item's current category by exact string match.
                        // An item whose category is "" therefore gets its dot on the uncategorized
                        // row.
                        Body(
                            text = if (cat == item.category) "●" else "○",
                            fontSize = 14.sp,
                            color = colors.soft,
                        )
                        Spacer(Modifier.width(10.dp))
                        // ifBlank gives the empty entry the 不分類 label. Any other all-blank name
                        // would show that label too.
                        Body(text = cat.ifBlank { "不分類" }, fontSize = 16.sp)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(46.dp)
                            .then(searchBox(colors, shapes))
                            .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint sits in the same CenterStart box as the text field, so it appears
                    // under the empty field and disappears once one character is typed.
                    if (newName.isEmpty()) Body("新分類名稱", fontSize = 15.sp, color = colors.soft)
                    // take(20) caps the input. Pasting 25 characters keeps the first 20.
                    BasicTextField(
                        value = newName,
                        onValueChange = { newName = it.take(20) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle =
                            TextStyle(
                                color = colors.ink,
                                fontSize = 15.sp,
                                fontFamily = if (colors.cartoon) HandFont else SansTc,
                            ),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The name is trimmed before use: "  Trips " is sent as "Trips", and
                // whitespace-only input does nothing. The name is not checked against the list, so
                // typing an existing category just selects it.
                Box(
                    modifier =
                        Modifier
                            .height(46.dp)
                            .then(
                                if (colors.cartoon) {
                                    Modifier.mBox(colors, shapes, fill = colors.a4, radius = 14.dp, seed = 8)
                                } else {
                                    Modifier.background(colors.ink, RoundedCornerShape(16.dp))
                                },
                            )
                            .clickable(onClick = {
                                val name = newName.trim()
                                if (name.isNotEmpty()) onSelect(name)
                            })
                            .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour is chosen to contrast with the button fill: onAccent on a4
                    // in cartoon mode, bg on ink otherwise.
                    Body(
                        "新增",
                        fontSize = 15.sp,
                        color = if (colors.cartoon) colors.onAccent else colors.bg,
                        weight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            SecondaryButton("取消", onClick = onDismiss)
        }
    }
}
