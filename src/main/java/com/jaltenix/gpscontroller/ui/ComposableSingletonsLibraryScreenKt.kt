package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// 收藏清單中「我的特殊地點」小標題的 item 內容
internal val myPlacesHeader: @Composable LazyItemScope.() -> Unit = {
    Label("我的特殊地點", 13.sp)
}
