/*
 * Turns SET_LOCATION and STOP_LOCATION broadcasts into mock-location changes unless the
 * allow_desktop_control preference in jaltenix_ui is false. A set command parses the lat/lng string
 * extras and records them in MockServiceState as the last desktop command. It pushes them into the
 * test providers through MockLocationController, then passes the same coordinates to
 * MockLocationService as doubles. A stop command stops the service, removes the test providers and
 * resets the run and route fields of MockServiceState.
 */
package com.jaltenix.gpscontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * GPS 模擬控制器 — 本機廣播指令接收器。
 *
 * <p>接收電腦端送來的
 * {@code com.jaltenix.gpscontroller.SET_LOCATION}（帶 lat/lng 字串 extras，設定模擬位置）
 * 與
 * {@code com.jaltenix.gpscontroller.STOP_LOCATION}（停止模擬）
 * 廣播。</p>
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GpsControllerCompanion";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // 總開關：使用者關閉 allow_desktop_control 時，忽略電腦端廣播指令。
        SharedPreferences prefs = context.getSharedPreferences("jaltenix_ui", Context.MODE_PRIVATE);
        // The preference defaults to true, so desktop control works until the user turns it off.
        if (!prefs.getBoolean("allow_desktop_control", true)) {
            Log.i(TAG, "Desktop control disabled by user, ignoring " + intent.getAction());
            return;
        }

        if ("com.jaltenix.gpscontroller.SET_LOCATION".equals(intent.getAction())) {
            String latStr = intent.getStringExtra("lat");
            String lngStr = intent.getStringExtra("lng");
            if (latStr == null || lngStr == null) {
                Log.w(TAG, "Missing lat/lng extras");
                return;
            }

            try {
                double lat = Double.parseDouble(latStr);
                // Only unparseable text is rejected; parsing puts no limit on the range of lat or
                // lng.
                double lng = Double.parseDouble(lngStr);

                MockServiceState.lastDesktopCommandAt = System.currentTimeMillis();
                MockServiceState.lastDesktopLat = lat;
                MockServiceState.lastDesktopLng = lng;
                // The result of pushLocation is ignored, and the service is started either way.
                MockLocationController.pushLocation(context, lat, lng);

                Intent serviceIntent = new Intent(context, MockLocationService.class);
                serviceIntent.setAction("com.jaltenix.gpscontroller.SERVICE_SET_LOCATION");
                serviceIntent.putExtra("lat", lat);
                serviceIntent.putExtra("lng", lng);
                MockLocationService.start(context, serviceIntent);

                Log.i(TAG, "Mock location command received");
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid coordinate payload", e);
            }
        } else if ("com.jaltenix.gpscontroller.STOP_LOCATION".equals(intent.getAction())) {
            // 停止模擬：停掉仍在執行的 service、移除 test provider，並重設共用狀態。
            boolean stopped = MockLocationService.stopIfAlive();
            MockLocationController.clear(context);
            MockServiceState.markStopped();
            Log.i(TAG, "Stop command received, service alive=" + stopped);
        }
    }
}
