package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors

// ── 說明文字（沒加入特殊地點 → 提示）────────────────────────────────

@Composable
private fun SpecialIntroItem(colors: JaltenixColors) = Body(
    "還沒有。模擬中按上面的「＋」加入，或在「地點」按「⋯ › 加入特殊地點」，也可以在下面推薦地點按「⋯」加進來。",
    13.sp, colors.soft
)
