/*
 * Draws the backup part of the settings screen. It has a daily auto-backup switch with the last
 * auto-backup time, and buttons to export and import. Export asks the system for a place to save a
 * JSON file and then writes it on the IO dispatcher. Import puts the picked URI into
 * confirmImport, which opens a confirmation dialog. Only the dialog's confirm button runs the
 * merge, and after that AppState reloads. Each picker launch falls back to another path when no
 * activity can handle it. Every result is reported with a long toast.
 */
package com.jaltenix.gpscontroller.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 資料備份/還原區塊。
// 匯出給使用者另存任一位置。
// 匯入用系統檔案選擇器選備份檔，確認後跟現有資料合併。
@Composable
fun BackupSection(state: AppState) {
    val colors = LocalJaltenixColors.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from Backup once, when first composed. After that the switch keeps this copy and the
    // stored setting in step through setAuto.
    var auto by remember { mutableStateOf(Backup.autoEnabled(ctx)) }

    fun toast(msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

    // 匯出：讓使用者選路徑存 JSON
    val csLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { u ->
            scope.launch {
                // The write runs on IO inside runCatching, so an exception becomes a failure toast
                // instead of a crash. The toast is shown back in the composition scope.
                runCatching { withContext(Dispatchers.IO) { Backup.writeTo(ctx, u) } }
                    .onSuccess { toast("備份完成") }
                    .onFailure { toast("備份失敗：${it.message}") }
            }
        }
    }

    // 匯入：選檔 → 確認視窗 → 合併
    var confirmImport by remember { mutableStateOf<Uri?>(null) }
    // Picking a file does not import it, it only opens the confirmation dialog. A null URI from a
    // cancelled picker changes nothing.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) confirmImport = uri
    }
    // 後備：OpenDocument 找不到選擇器時，改用 GetContent 選檔
    val gcLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) confirmImport = uri
    }

    Section("資料備份", "BACKUP")
    CardColumn {
        SettingRow("每天自動備份") { Switch(checked = auto, onChange = { v ->
            auto = v
            Backup.setAuto(ctx, v)
            if (v) scope.launch(Dispatchers.IO) { Backup.autoBackupIfNeeded(ctx) }
        }) }
        Divider()
        // This value is read straight from Backup on each recomposition and is not kept in state.
        // It shows whatever was stored at the last recomposition.
        val last = Backup.lastAuto(ctx)
        // A stored 0 means no auto backup has run yet.
        SettingRow("上次自動備份", subtitle = if (last == 0L) "還沒有" else SimpleDateFormat("MM/dd HH:mm", Locale.TAIWAN).format(Date(last)))
    }
    Body("自動備份存在手機的「下載/Jaltenix」資料夾，保留最近 7 天。重裝 App 或資料不見時，按「匯入備份」選那個檔就能救回來。電腦版匯出的備份檔也可以匯入，手機的備份檔也能在電腦版（0.7.0 起）匯入。",
        fontSize = 12.5.sp, color = colors.soft, modifier = Modifier.padding(top = 8.dp))
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("匯出備份", modifier = Modifier.weight(1f), onClick = {
            // 有檔案選擇器就讓使用者挑位置；沒有就退成直接存到下載資料夾
            try {
                // launch throws ActivityNotFoundException when no app handles CreateDocument. In
                // that case the file is written to Downloads and the returned path is shown.
                csLauncher.launch(Backup.fileName(false))
            } catch (e: ActivityNotFoundException) {
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { Backup.writeToDownloads(ctx) } }
                        .onSuccess { path -> toast("已存到 $path") }
                        .onFailure { toast("備份失敗：${it.message}") }
                }
            }
        })
        SecondaryButton("匯入備份", modifier = Modifier.weight(1f), onClick = {
            try {
                openLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            } catch (e: ActivityNotFoundException) {
                // This is the second fallback. If GetContent has no handler either, only a toast
                // is shown.
                try { gcLauncher.launch("*/*") } catch (e2: ActivityNotFoundException) { toast("找不到檔案選擇器") }
            }
        })
    }

    // The dialog shows while confirmImport is non-null. Both closing and confirming clear it.
    confirmImport?.let { uri ->
        Dialog(
            onDismissRequest = { confirmImport = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            ConfirmDialog(
                title = "匯入這份備份？",
                message = "會跟手機上現有的資料合併：同一筆以比較新的為準，不會把手機上比較新的蓋掉，手機上已經刪掉的也不會被加回來。外觀設定（主題、角色、速度）也會套用備份裡的。",
                confirmLabel = "匯入",
                onDismiss = { confirmImport = null },
                onConfirm = {
                    confirmImport = null
                    scope.launch {
                        // The URI was captured by let, so clearing confirmImport just before this
                        // line does not lose it.
                        runCatching { withContext(Dispatchers.IO) { Backup.import_(ctx, uri) } }
                            .onSuccess { res ->
                                // 匯入後重讀設定與資料，畫面才會更新
                                state.reloadPrefs()
                                // These refresh calls run only on success, so the screen shows the
                                // merged data. The counts come from res.merged.
                                state.libraryChanged()
                                toast("匯入完成：現在共 ${res.merged.places} 個地點、${res.merged.routes} 條路線（新增 ${res.merged.added} 筆）")
                            }
                            .onFailure { toast(it.message ?: "匯入失敗") }
                    }
                },
            )
        }
    }
}
