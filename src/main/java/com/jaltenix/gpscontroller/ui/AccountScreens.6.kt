/*
 * Shows a modal confirmation dialog over a dimmed full-screen backdrop, with a title, body text, a
 * primary confirm button and a secondary cancel button. Tapping the backdrop or the cancel button
 * calls onDismiss, and only the primary button calls onConfirm.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = LocalJaltenixColors.current
    val s = LocalJaltenixShapes.current
    // The backdrop colour is ARGB 0x66000000, which is black at 102/255 (about 40%) opacity. Its
    // clickable makes a tap on the dimmed area dismiss the dialog through onDismiss.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss), Alignment.Center) {
        // Modifier order matters: the 24dp padding insets the card from the screen edges before
        // its background is drawn, and the last 20dp padding spaces the content inside that
        // background. The cartoon flag picks mBox over a plain 22dp rounded surface.
        Column(
            Modifier.padding(24.dp).fillMaxWidth().then(if (c.cartoon) Modifier.mBox(c, s, radius = 20.dp, seed = 53) else Modifier.background(c.surface, RoundedCornerShape(22.dp))).clickable(enabled = false) { }.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Title(title, fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            Body(message, fontSize = 14.sp, color = c.soft)
            Spacer(Modifier.height(18.dp))
            Cta(confirmLabel, onClick = onConfirm)
            Spacer(Modifier.height(10.dp))
            // The cancel button uses the same onDismiss callback as a backdrop tap.
            SecondaryButton("取消", onClick = onDismiss)
        }
    }
}
