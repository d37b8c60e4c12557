/*
 * Hosts the QuickPick composable in a mode taken from the launching intent. The activity is themed
 * from an AppState's appearance, style and text scale. open() is the launch entry point from any
 * Context. Mode lives in Compose state, so when onNewIntent replaces it on a running instance, the
 * picker recomposes without restarting. Each resume stamps an uptime into the companion, which
 * getShownAt exposes to other callers.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.jaltenix.gpscontroller.ui.theme.Appearance
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.colorsFor
import com.jaltenix.gpscontroller.ui.theme.shapesFor

/**
 * Modal picker opened in coordinate or route mode.
 */
class QuickPickActivity : ComponentActivity() {

    /**
     * Held as Compose state so that a change from onNewIntent recomposes the picker. The private
     * setter keeps all writes inside the activity.
     */
    var mode by mutableStateOf(MODE_COORD)
        private set

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_COORD = "coord"
        const val MODE_ROUTE = "route"

        /**
         * Volatile so that a read through getShownAt on any thread sees the latest stamp written
         * by onResume.
         */
        @Volatile
        private var lastShown = 0L

        /** Uptime of the last resume. */
        fun getShownAt(): Long = lastShown

        /**
         * NEW_TASK allows starting from a Context that is not an activity. CLEAR_TOP removes
         * activities stacked above an existing instance in its task.
         */
        fun open(c: Context, mode: String) {
            // Launch failures are ignored.
            runCatching {
                c.startActivity(
                    Intent(c, QuickPickActivity::class.java).putExtra(EXTRA_MODE, mode).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Uses uptime rather than wall-clock time, so the stamp does not jump when the clock is
        // changed. It counts from boot and excludes deep sleep.
        lastShown = SystemClock.uptimeMillis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to coordinate mode; any other string is handed to QuickPick
        // as is.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_COORD
        val app = AppState(this@QuickPickActivity)

        setContent {
            // SYSTEM follows the device setting, and reading it during composition keeps it
            // current.
            val dark = when (app.appearance) {
                Appearance.LIGHT -> false
                Appearance.DARK -> true
                Appearance.SYSTEM -> isSystemInDarkTheme()
            }
            // Captured before the provider below overrides it, so the system values are the base.
            // For example, a font scale of 1.15 times a textScale of 1.2 gives 1.38.
            val density = LocalDensity.current
            // Apply the app's text scale on top of the system font scale.
            CompositionLocalProvider(
                LocalDensity provides Density(density.density, density.fontScale * app.textScale),
                LocalJaltenixColors provides colorsFor(app.style, dark),
                LocalJaltenixShapes provides shapesFor(app.style),
            ) {
                // The picker closes the activity by invoking this callback, which calls finish.
                QuickPick(app, mode) { finish() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra keeps the current mode instead of resetting to coordinate
        // mode as onCreate does.
        mode = intent.getStringExtra(EXTRA_MODE) ?: mode
    }
}
