/*
 * Launches the app from its launcher intent under Robolectric with native graphics. First it
 * points jaltenix.api.base and jaltenix.geocoder.base at local AccountServer and PlaceSearchServer
 * instances and registers the Downloads provider under the MediaStore authority. It then advances
 * the Compose clock 5 s, draws the decor view into a bitmap, writes it as a PNG and prints the
 * activity class and the files under the provider's root. Both servers are closed by use when the
 * block ends.
 */
package com.jaltenix.gpscontroller

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaltenix.stubs.AccountServer
import com.jaltenix.stubs.Downloads
import com.jaltenix.stubs.PlaceSearchServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches the app as Android does from the manifest's launcher
 * entry, with the account-server, place-search and Downloads stand-ins running, lets it settle and
 * saves a screenshot to target/start.png. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule: ActivityScenario creates the activity, and the rule supplies only the Compose
     * clock and idling.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AccountServer(0).use { server -> PlaceSearchServer(0).use { places ->
            System.setProperty("jaltenix.api.base", server.base())
            System.setProperty("jaltenix.geocoder.base", places.base())
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Registered under MediaStore.AUTHORITY so the app's shared-storage writes land in
            // this provider, whose files are listed at the end.
            val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
            // The !! fails if the manifest has no launcher activity.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // NEW_TASK is needed to start an activity from the application context.
            ActivityScenario.launch<android.app.Activity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
                compose.mainClock.advanceTimeBy(5_000)
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap matches the decor view's laid-out size; drawing into it relies on
                    // the native graphics mode.
                    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(shot))
                    // The start.screenshot system property overrides the output path.
                    val out = File(System.getProperty("start.screenshot", "target/start.png"))
                    out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Started ${activity.javaClass.name}; screenshot saved to ${out.absolutePath}")
                    println("Shared storage ${downloads.root.absolutePath}: " + downloads.root.walkTopDown().filter { it.isFile }.joinToString { it.relativeTo(downloads.root).path })
                }
            }
        } }
    }
}
