/*
 * Shows a modal dialog for entering a new list name and maps free-form interval text onto a fixed
 * set of interval labels. The dialog keeps the typed name in local Compose state and hands it to
 * the caller only through onSubmit. Closing and cancelling both go through onCancel, so the caller
 * owns whether the dialog stays shown. specialInterval always returns one of the SPECIAL_INTERVALS
 * labels.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The fixed labels specialInterval can return; the last entry is its fallback for text matching no
 * other rule.
 */
val SPECIAL_INTERVALS = listOf("每天", "14 天", "30 天", "活動期間", "其他")

@Composable
private fun CategoryDialog(
    item: Item,
    onCancel: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Keyed on item, so passing a different item resets the field to empty instead of keeping
    // earlier text.
    var name by remember(item) { mutableStateOf("") }
    // Back presses and taps outside the dialog call onCancel, just like the close glyph and the
    // cancel button.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier.fillMaxWidth(fraction = 0.86f).clip(RoundedCornerShape(7.dp)).background(SurfaceContainerHigh),
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(18.dp, 18.dp, 14.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("新增清單", modifier = Modifier.weight(1f), style = AppFonts.subhead(18, FontWeight.Medium), color = OnSurface)
                // The close glyph is plain text, so the semantics description and Button role are
                // what let accessibility services announce it as a button.
                Text(
                    "×",
                    modifier = Modifier.semantics { contentDescription = "關閉" }.clickable(role = Role.Button, onClick = onCancel),
                    style = AppFonts.mono(25, FontWeight.Normal),
                    color = SecondaryDim,
                )
            }
            // A one-dp rule that separates the title row from the form.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Outline))
            Column(
                modifier = Modifier.padding(18.dp, 16.dp, 18.dp, 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("自訂清單名稱", modifier = Modifier.fillMaxWidth(), style = AppFonts.body(14), color = Secondary)
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    singleLine = true,
                    shape = RoundedCornerShape(4.dp),
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(4.dp))
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton("取消", onCancel, color = Secondary, minHeight = 48.dp)
                    Spacer(Modifier.width(12.dp))
                    // Blank names are ignored; the submitted name is trimmed.
                    Primary(Icons.Filled.Add, "新增", {
                        if (name.isNotBlank()) {
                            onSubmit(name.trim())
                        }
                    })
                }
            }
        }
    }
}

/**
 * Rules are tested in order and the first match wins. For example, text containing both "14" and
 * "30" maps to "14 天", and "140" also maps there because only substrings are checked. Empty text
 * matches no rule and falls to "其他".
 */
fun specialInterval(every: String): String = when {
    every.startsWith("每天") -> "每天"
    "14" in every -> "14 天"
    "30" in every -> "30 天"
    "活動" in every -> "活動期間"
    else -> "其他"
}
