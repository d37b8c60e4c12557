/*
 * Sends tokens to DesktopTokenReceiver as an ordered broadcast and reads the result code and data
 * seen by a final receiver. A 32-character lowercase hex token must be stored and answered with
 * RESULT_OK and "ok". Null, empty, uppercase, short or non-hex input must get RESULT_CANCELED and
 * leave nothing stored.
 */
package com.jaltenix.gpscontroller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesktopTokenReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Sends the token as the desktop does (an ordered broadcast) and returns code and data. */
    private fun send(token: String?): Pair<Int, String?> {
        // -99 marks that the final receiver never ran.
        var result: Pair<Int, String?> = -99 to null
        val intent = Intent(DesktopTokenReceiver.ACTION).setPackage(context.packageName)
        if (token != null) intent.putExtra(DesktopTokenReceiver.EXTRA_TOKEN, token)
        // The anonymous receiver runs last and sees what the app's receiver set. The initial code
        // of -1 is RESULT_OK, so a refusal has to change it actively.
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { result = resultCode to resultData }
        }, null, -1, null, null)
        // Ordered broadcasts are dispatched on the main looper, so idling it finishes the chain
        // before result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test fun wellFormedTokenIsStoredAndAcknowledged() {
        val token = "0123456789abcdef0123456789abcdef"
        assertEquals(Activity.RESULT_OK to "ok", send(token))
        assertEquals(token, DesktopTokenReceiver.storedToken(context))
    }

    @Test fun malformedTokensAreRefused() {
        for (bad in listOf(null, "", "0123456789ABCDEF0123456789ABCDEF", "0123456789abcdef", "0123456789abcdef0123456789abcdeg")) {
            assertEquals(Activity.RESULT_CANCELED, send(bad).first)
        }
        assertNull(DesktopTokenReceiver.storedToken(context))
    }
}
