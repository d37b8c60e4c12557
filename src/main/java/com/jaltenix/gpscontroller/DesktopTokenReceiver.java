package com.jaltenix.gpscontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Receives a desktop token by broadcast and stores it if it is well-formed.
 */
public class DesktopTokenReceiver extends BroadcastReceiver {
    private static final String TAG = "DesktopTokenReceiver";
    public static final String ACTION = "com.jaltenix.gpscontroller.SET_DESKTOP_TOKEN";
    public static final String EXTRA_TOKEN = "token";
    public static final String PREFS = "jaltenix_ui";
    public static final String KEY = "desktop_token";

    private static final Pattern TOKEN = Pattern.compile("^[0-9a-f]{32}$");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token == null || !TOKEN.matcher(token).matches()) {
            Log.w(TAG, "ignored malformed desktop token");
            if (isOrderedBroadcast()) setResultCode(Activity.RESULT_CANCELED);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Synchronous, so it is already persisted by the time the result
        // is sent back below.
        prefs.edit().putString(KEY, token).commit();
        Log.i(TAG, "desktop token stored");
        // Acknowledge only ordered broadcasts.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
            setResultData("ok");
        }
    }

    /** Returns the stored token, or null if it is missing or malformed. */
    public static String storedToken(Context context) {
        String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null);
        return token != null && TOKEN.matcher(token).matches() ? token : null;
    }
}
