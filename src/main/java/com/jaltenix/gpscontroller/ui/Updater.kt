/*
 * Shows the dialog for a newer app version and drives its download and install through Updater's
 * shared state. If the version check failed, it shows only the reason and a dismiss button.
 * Otherwise it picks its buttons from the current download state: start or retry, progress with
 * background and cancel, or install. Pressing update sets autoInstall, so the effect keyed on the
 * download state opens the installer once the download is Done. Closing hides the dialog without
 * stopping the download.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox
import java.io.File

@Composable
fun UpdateDialog(u: Updater.Update, onDismiss: () -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    val context: Context = LocalContext.current
    var installError by remember { mutableStateOf<String?>(null) }
    // 按「更新」開始下載後，下載完成時自動啟動安裝器；取消下載會關掉。
    var autoInstall by remember { mutableStateOf(false) }

    // Keyed on the version code, so a different update runs this again. It is declared before the
    // error branch's early return, so the showing flag is set and later reset in both branches,
    // and any pending notification is cleared while the dialog is visible.
    DisposableEffect(u.code) {
        Updater.setShowing(true)
        Updater.clearNotification(context)
        onDispose { Updater.setShowing(false) }
    }

    if (u.error != null) {
        // 查版本沒成功：顯示原因並允許關閉。
        Box(
            Modifier.fillMaxSize()
                .background(Color(0x66000000))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            // The disabled clickable on the card takes taps inside the card, so they do not reach
            // the backdrop behind it, whose click dismisses the dialog. The card at 113 works the
            // same way.
            Column(
                Modifier.padding(28.dp).fillMaxWidth()
                    .then(if (c.cartoon) Modifier.mBox(c, sh, radius = 20.dp, seed = 91) else Modifier.background(c.surface, RoundedCornerShape(22.dp)))
                    .clickable(enabled = false) { }
                    .padding(20.dp)
            ) {
                Title("檢查更新", 22.sp)
                Spacer(Modifier.height(8.dp))
                Body(u.error, 14.sp, c.soft)
                Body(
                    "目前：1.0.5",
                    12.5.sp,
                    c.soft,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Spacer(Modifier.height(14.dp))
                Cta("知道了", onClick = onDismiss)
            }
        }
        return
    }

    // 只認同一版本的下載狀態
    val dl = Updater.dl?.takeIf { it.u.code == u.code }

    fun installNow(apk: File) {
        // Without the install permission, it only shows a hint and opens the settings screen.
        // Nothing retries by itself after the user returns, so they must press Install again.
        if (!Updater.canInstall(context)) {
            installError = "請允許 Jaltenix「安裝不明的應用程式」，回來再按一次「安裝」。"
            Updater.openInstallPermission(context)
            return
        }
        // Any exception from Updater.install becomes a message inside the dialog instead of
        // crashing the composition.
        runCatching { Updater.install(context, apk) }
            .onFailure { installError = "打不開安裝畫面：${it.message}" }
    }

    // 下載完成且要自動安裝時啟動安裝器
    LaunchedEffect(dl) {
        // The effect runs again only when the download state changes. A Done state alone does
        // nothing unless this dialog's own Update or retry press armed autoInstall.
        if (dl is Updater.Dl.Done && autoInstall) {
            // Cleared before installing, so one press opens the installer at most once. Later
            // installs go through the Install button.
            autoInstall = false
            installNow(dl.apk)
        }
    }

    // 關閉對話框，不取消下載
    fun close() {
        Updater.hide()
        onDismiss()
    }

    Box(
        Modifier.fillMaxSize()
            .background(Color(0x66000000))
            .clickable { close() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(28.dp).fillMaxWidth()
                .then(if (c.cartoon) Modifier.mBox(c, sh, radius = 20.dp, seed = 91) else Modifier.background(c.surface, RoundedCornerShape(22.dp)))
                .clickable(enabled = false) { }
                .padding(20.dp)
        ) {
            Title("有新版 ${u.name}", 22.sp)
            Spacer(Modifier.height(8.dp))
            Body(u.notes.ifBlank { "修正和改進。" }, 14.sp, c.soft)
            Body(
                "目前：1.0.5。更新後收藏、路線、登入都還在。",
                12.5.sp,
                c.soft,
                modifier = Modifier.padding(top = 6.dp)
            )
            // An install error wins over a download failure message. When both are null, no error
            // line is drawn.
            val err = installError ?: (dl as? Updater.Dl.Failed)?.message
            if (err != null) {
                Body(err, 13.sp, c.a1, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(14.dp))

            when (dl) {
                is Updater.Dl.Done -> {
                    Cta("安裝") { installNow(dl.apk) }
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("之後再說") {
                        // Skipping is recorded before closing. The downloaded file is left as it
                        // is.
                        Updater.skip(context, u)
                        close()
                    }
                }
                is Updater.Dl.Running -> {
                    // Progress is a fraction that is truncated to a whole percent, so 0.437 shows
                    // 43%. When it is null, only the text without a number is shown. The empty
                    // click handler makes the button do nothing while the download runs.
                    Cta(dl.progress?.let { "下載中… ${(it * 100).toInt()}%" } ?: "下載中…") { }
                    Body(
                        "檔案比較大，可以先按「背景下載」繼續用，下載好會再提醒你。",
                        12.5.sp,
                        c.soft,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryButton("背景下載", Modifier.weight(1f)) { close() }
                        SecondaryButton("取消下載", Modifier.weight(1f)) {
                            // Disarms auto-install so a cancelled download cannot open the
                            // installer later.
                            autoInstall = false
                            Updater.cancel(context)
                        }
                    }
                }
                else -> {
                    // Covers both no download for this version and a failed one. Retrying clears
                    // the old install error and arms auto-install again.
                    Cta(if (dl is Updater.Dl.Failed) "重新下載" else "更新") {
                        installError = null
                        autoInstall = true
                        Updater.start(context, u)
                    }
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("之後再說") {
                        Updater.skip(context, u)
                        close()
                    }
                }
            }
        }
    }
}
