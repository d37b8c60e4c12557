/*
 * Shows the dialog for a newer app version and drives its download and install through Updater's
 * shared state. If the version check failed, it shows only the reason and a dismiss button.
 * Otherwise it picks its buttons from the current download state: start or retry, progress with
 * background and cancel, or install. Pressing update sets autoInstall, so the effect keyed on the
 * download state opens the installer once the download is Done. Closing hides the dialog without
 * stopping the download.
 *
 * Updater asks the update server (through ApiHost) for the newest release, downloads its package
 * into the cache folder that update_paths shares, and hands it to the system installer through
 * the FileProvider. A download finished while no dialog shows posts a notification and waits in
 * reshow.
 */
package com.jaltenix.gpscontroller.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.jaltenix.gpscontroller.BuildConfig
import com.jaltenix.gpscontroller.R
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
            // the backdrop behind it, whose click dismisses the dialog. The update card below works
            // the same way.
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
                    "目前：${BuildConfig.VERSION_NAME}",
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
                "目前：${BuildConfig.VERSION_NAME}。更新後收藏、路線、登入都還在。",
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

object Updater {
    /** A newer release, or (error set) a check that failed. */
    data class Update(val code: Int, val name: String, val notes: String, val error: String? = null)

    sealed class Dl {
        abstract val u: Update
        data class Running(override val u: Update, val progress: Float?) : Dl()
        data class Done(override val u: Update, val apk: File) : Dl()
        data class Failed(override val u: Update, val message: String) : Dl()
    }

    private const val PREFS = "jaltenix_update"
    private const val CHANNEL_ID = "jaltenix_update"
    private const val NOTIFICATION_ID = 7

    /** The download of the current update, observed by the dialog. */
    var dl by mutableStateOf<Dl?>(null); private set
    /** A finished download to show again, set when it finished with no dialog on screen. */
    var reshow: Update? = null
    @Volatile private var showing = false
    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The newest release when it is newer than this build and not skipped; an Update with error
     * when the server answered but not with a release; null when it could not be reached.
     */
    suspend fun check(ctx: Context): Update? = withContext(Dispatchers.IO) {
        val (code, json) = try {
            ApiHost.request("/api/app/latest?platform=android", {
                connectTimeout = 10000; readTimeout = 15000
            }) { responseCode to runCatching { JSONObject(inputStream.bufferedReader().use { it.readText() }) }.getOrNull() }
        } catch (_: IOException) { return@withContext null }
        if (code != 200 || json == null) return@withContext Update(0, "", "", "更新伺服器暫時沒有回應（$code），請稍後再試。")
        val u = Update(json.optInt("version_code"), json.optString("version_name"), json.optString("notes"))
        val skipped = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("skipped", 0)
        if (u.code > BuildConfig.VERSION_CODE && u.code != skipped) u else null
    }

    /** A finished download not on screen, for a new AppState to show. */
    fun restorable(): Update? = (dl as? Dl.Done)?.u?.takeIf { !showing }

    fun setShowing(v: Boolean) { showing = v }
    fun hide() { showing = false }

    fun clearNotification(ctx: Context) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    fun skip(ctx: Context, u: Update) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("skipped", u.code).apply()
    }

    fun start(ctx: Context, u: Update) {
        val app = ctx.applicationContext
        job?.cancel()
        dl = Dl.Running(u, null)
        job = scope.launch {
            val dir = File(app.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, "jaltenix-${u.code}.apk")
            dl = try {
                ApiHost.request("/api/app/download?code=${u.code}", { connectTimeout = 10000; readTimeout = 30000 }) {
                    if (responseCode != 200) throw IOException("HTTP $responseCode")
                    val total = contentLengthLong
                    var read = 0L
                    inputStream.use { input -> apk.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (isActive) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); read += n
                            if (total > 0) dl = Dl.Running(u, read.toFloat() / total)
                        }
                    } }
                }
                if (!isActive) return@launch
                Dl.Done(u, apk)
            } catch (e: IOException) {
                apk.delete()
                if (!isActive) return@launch
                Dl.Failed(u, "下載失敗：${e.message}")
            }
            if (dl is Dl.Done && !showing) { reshow = u; notifyReady(app, u) }
        }
    }

    fun cancel(ctx: Context) {
        job?.cancel(); job = null
        (dl as? Dl.Running)?.let { File(File(ctx.cacheDir, "updates"), "jaltenix-${it.u.code}.apk").delete() }
        dl = null
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(ctx: Context) {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Hands the package to the system installer through the app's FileProvider. */
    fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun notifyReady(ctx: Context, u: Update) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Jaltenix 更新", NotificationManager.IMPORTANCE_DEFAULT))
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        val open = PendingIntent.getActivity(ctx, 7, launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("新版 ${u.name} 下載好了")
                .setContentText("打開 Jaltenix 安裝")
                .setContentIntent(open).setAutoCancel(true).build())
        }
    }
}
