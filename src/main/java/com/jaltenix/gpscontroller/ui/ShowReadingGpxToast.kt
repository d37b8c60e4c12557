/*
 * Shows a reading-GPX toast after a 1.2-second delay; if the coroutine is cancelled before then,
 * the toast never appears.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.widget.Toast

/** 延遲 1.2 秒後提示正在讀取 GPX。 */
suspend fun showReadingGpxToast(ctx: Context) {
    kotlinx.coroutines.delay(1200); Toast.makeText(ctx, "正在讀取 GPX…", Toast.LENGTH_SHORT).show()
}
