/*
 * The once-a-year question when a season or holiday starts: dress the mascot in one of that
 * season's outfits, or keep the current one.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
fun SeasonDialog(season: Season, onPick: (Outfit) -> Unit, onDismiss: () -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth()
                .then(if (c.cartoon) Modifier.mBox(c, sh, radius = 20.dp, seed = 67) else Modifier.background(c.surface, RoundedCornerShape(22.dp)))
                .clickable(enabled = false) { }
                .padding(20.dp),
        ) {
            Title("${season.label}到了！", fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            Body("要幫 Jaltenix 換上應景的穿著嗎？", fontSize = 14.sp, color = c.soft)
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Outfit.entries.filter { it.season == season }.forEach { o ->
                    Column(Modifier.clickable { onPick(o) }.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Jaltenix(c, 64.dp, outfit = o)
                        Body(o.label, fontSize = 14.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            SecondaryButton("不用了", onClick = onDismiss)
        }
    }
}
