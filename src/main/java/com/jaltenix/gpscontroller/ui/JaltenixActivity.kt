/*
 * Hosts the Compose UI, builds the AppState and feeds it GPX files opened with or shared to the
 * app. onCreate may lock portrait, then restores or reads the pending import. It then wires a
 * permission request that suspends until the system dialog answers, starts the service and sets
 * the content. onNewIntent sends later intents down the same GPX path.
 */
package com.jaltenix.gpscontroller.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred

class JaltenixActivity : ComponentActivity() {

    private lateinit var state: AppState

    /** 接收外部傳入的 GPX（VIEW 的 data 或 SEND 的 EXTRA_STREAM），交給 AppState 待匯入。 */
    private fun takeGpx(i: Intent?) {
        // VIEW uses the intent data and SEND uses EXTRA_STREAM cast to Uri; any other action or a
        // missing Uri returns with both pending fields untouched.
        val uri: Uri? = when (i?.action) {
            Intent.ACTION_VIEW -> i.data
            Intent.ACTION_SEND -> i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return
        // Also kept in Gpx, because onCreate builds a new AppState on recreation and copies it
        // back from there.
        Gpx.pendingImport = uri
        state.pendingGpx = uri
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); takeGpx(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 直向啟動時鎖定直向
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        state = AppState(applicationContext)
        // 全新啟動時讀 intent；重建時沿用 Gpx 暫存的待匯入檔
        if (savedInstanceState == null) { Gpx.pendingImport = null; takeGpx(intent) }
        else Gpx.pendingImport?.let { state.pendingGpx = it }
        // The dialog result completes this deferred with true if either permission was granted
        // (coarse alone is enough), then clears it.
        var pending: CompletableDeferred<Boolean>? = null
        val launcher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { r ->
            pending?.complete(r.values.any { it }); pending = null
        }
        // The deferred is stored before launch so the result callback can find it; the caller then
        // awaits the answer.
        state.requestLocationPermission = {
            CompletableDeferred<Boolean>().also { pending = it }
                .also { launcher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) }.await()
        }
        state.bootService()
        setContent { JaltenixApp(state, this@JaltenixActivity) }
    }
}
