/*
 * The bottom tab bar over the five tabs. It reports its measured height in pixels, so the map can
 * keep its content clear of it.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

private val TABS = listOf(
    Tab.MAP to ("map" to "地圖"), Tab.FAVS to ("fv" to "收藏"), Tab.STEPS to ("foot" to "步數"),
    Tab.REMOTE to ("pc" to "電腦"), Tab.SETTINGS to ("set" to "設定"),
)

@Composable
fun TabBar(tab: Tab, onBarHeight: (Int) -> Unit, onTab: (Tab) -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.fillMaxWidth().onSizeChanged { onBarHeight(it.height) }
                .then(if (c.cartoon) Modifier.mBox(c, sh, radius = 0.dp, shadow = false) else Modifier.background(c.surface))
                .navigationBarsPadding().padding(vertical = 6.dp),
        ) {
            TABS.forEach { (t, iconLabel) ->
                val on = t == tab
                Column(
                    Modifier.weight(1f).clickable { onTab(t) }.padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.background(if (on) (if (c.cartoon) c.a4 else c.ink) else c.surface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 3.dp)) {
                        LineIcon(iconLabel.first, if (on) (if (c.cartoon) c.onAccent else c.bg) else c.soft)
                    }
                    Label(iconLabel.second, 11.sp, color = if (on) c.ink else c.soft)
                }
            }
        }
    }
}
