/*
 * Runs a foreground service that keeps feeding one coordinate to MockLocationController and can
 * also walk that coordinate along an interpolated route. Intents carrying the ACTION_* strings
 * reach onStartCommand, which updates currentLat/currentLng and the route fields under stateLock.
 * It then mirrors the result to MockServiceState, the ongoing notification and the
 * LocalHttpServer. Three runnables share one HandlerThread: pushLoop re-sends the current point
 * every 1.5 s while running, RouteTick advances one route point per step interval, and
 * licenseWatch checks once a minute. A generation counter makes cancelled route ticks harmless,
 * and the static start and stopIfAlive let other components drive the service without binding to
 * it.
 */
package com.jaltenix.gpscontroller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jaltenix.gpscontroller.ui.Account;
import com.jaltenix.gpscontroller.ui.FloatingJoystickService;
import com.jaltenix.gpscontroller.ui.JaltenixActivity;
import com.jaltenix.gpscontroller.ui.Steps;

import fi.iki.elonen.NanoHTTPD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MockLocationService extends Service {

    private static final String TAG = "MockLocationService";
    public static final String ACTION_SET_LOCATION = "com.jaltenix.gpscontroller.SERVICE_SET_LOCATION";
    public static final String ACTION_MOVE = "com.jaltenix.gpscontroller.SERVICE_MOVE";
    public static final String ACTION_STOP_LOCATION = "com.jaltenix.gpscontroller.SERVICE_STOP_LOCATION";
    public static final String ACTION_BOOT = "com.jaltenix.gpscontroller.SERVICE_BOOT";
    public static final String ACTION_START_ROUTE = "com.jaltenix.gpscontroller.SERVICE_START_ROUTE";
    public static final String ACTION_PAUSE_ROUTE = "com.jaltenix.gpscontroller.SERVICE_PAUSE_ROUTE";
    public static final String ACTION_RESUME_ROUTE = "com.jaltenix.gpscontroller.SERVICE_RESUME_ROUTE";
    public static final String ACTION_SET_ROUTE_SPEED = "com.jaltenix.gpscontroller.SERVICE_SET_ROUTE_SPEED";

    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_ROUTE_POINTS = "route_points";
    public static final String EXTRA_ROUTE_SPEED_KMH = "route_speed_kmh";
    public static final String EXTRA_ROUTE_LOOP = "route_loop";
    public static final String EXTRA_ROUTE_NAME = "route_name";
    public static final String EXTRA_ROUTE_PHONE_STARTED = "route_phone_started";

    private static final String CHANNEL_ID = "jaltenix_status";
    private static final String OLD_CHANNEL_ID = "gps_controller_mock_channel";
    private static final String ALERT_CHANNEL_ID = "jaltenix_license_alert";
    private static final int NOTIFICATION_ID = 240425;
    private static final int ALERT_NOTIFICATION_ID = 240427;
    private static final long PUSH_INTERVAL_MS = 1_500L;
    private static final long LICENSE_CHECK_MS = 60_000L;

    /**
     * Set in onCreate and cleared at the start of onDestroy. It is weak so the static field never
     * keeps a destroyed service alive, and volatile so stopIfAlive sees the latest value from any
     * thread.
     */
    private static volatile WeakReference<MockLocationService> aliveInstance;

    /**
     * Starting coordinate used until the first SET_LOCATION, MOVE or route. A MOVE intent without
     * extras keeps whatever is stored here.
     */
    private double currentLat = 25.033964;
    private double currentLng = 121.564468;
    /**
     * True only while the pushLoop chain is active. It also selects the notification title, its
     * text and whether the stop and pause buttons appear.
     */
    private boolean running = false;
    /**
     * Records whether startForeground succeeded. updateNotification refuses to post while this is
     * false, and ensureForeground retries on every command.
     */
    private boolean foregroundStarted = false;

    /**
     * routePoints holds the dense interpolated route, and routeIndex is the index of the next
     * point a RouteTick will emit. Both are null/0 whenever no route is loaded.
     */
    private double[][] routePoints = null;
    private int routeIndex = 0;
    private boolean routePlaying = false;
    private boolean taskRemoved = false;
    private boolean routePaused = false;
    /**
     * Delay between route ticks. It starts at 1 s per route and is rescaled by SET_ROUTE_SPEED
     * relative to routeBaseSpeedKmh.
     */
    private long routeStepIntervalMs = 1_000L;
    private double routeBaseSpeedKmh = 5.0;   // 調速時依此基準換算 interval
    private double routeCurrentSpeedKmh = 5.0; // 調速時即時變動
    private boolean routeLoop = false;
    private boolean routeCountsSteps = false; // 路線每步是否累計步數
    private static final double MAX_STEP_METERS_FOR_STEPS = 200.0; // 計步的單步距離上限
    private long lastNotifyAt = 0L;   // 最近一次主動刷通知時間（節流）
    private final Object stateLock = new Object();
    /**
     * Bumped by every cancelRouteTick. A RouteTick that captured an older value returns without
     * acting, so a tick already dequeued and waiting on stateLock cannot move the position after a
     * cancel.
     */
    private int routeGeneration = 0;
    private RouteTick routeTick = null;
    /**
     * Uptime of the last emitted route point. Resume uses it to wait only for the remainder of the
     * interval instead of a full step.
     */
    private long lastRouteStepAt = 0;

    /**
     * All timed work runs on this single worker thread, so pushLoop, RouteTick and licenseWatch
     * never run concurrently with each other.
     */
    private HandlerThread workerThread;
    private Handler handler;

    private LocalHttpServer httpServer;

    /**
     * Returns false when no live instance exists, and never starts the service. Otherwise it calls
     * stopSimulation directly on the caller's thread; that method takes stateLock itself.
     */
    public static boolean stopIfAlive() {
        WeakReference<MockLocationService> ref = aliveInstance;
        MockLocationService instance = ref != null ? ref.get() : null;
        if (instance == null) return false;
        instance.stopSimulation();
        return true;
    }

    public static void start(Context ctx, Intent intent) {
        // 有定位權限才以前景服務啟動，否則一般 startService（onStartCommand 再補進前景）。
        boolean hasLocationPermission =
                ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                        || ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // Any exception from either start call is logged and swallowed, so callers get no signal
        // that the intent was not delivered.
        try {
            if (hasLocationPermission) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "start service failed", e);
        }
    }

    /** 確保已進前景（以一般 startService 啟動時補上）。 */
    private void ensureForeground() {
        // Idempotent once it succeeds. After a failure the flag stays false, so the next
        // onStartCommand tries again.
        if (foregroundStarted) return;
        try {
            startForeground(NOTIFICATION_ID, buildNotification(statusText()));
            foregroundStarted = true;
        } catch (Exception e) {
            foregroundStarted = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker thread and handler must exist before anything below posts to them. That
        // includes the HTTP server seeding and the first licenseWatch.
        workerThread = new HandlerThread("mock-location-worker");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        aliveInstance = new WeakReference<>(this);
        createNotificationChannel();
        // Runs before any push in this instance's life. The same clear is repeated on every stop
        // and in onDestroy.
        MockLocationController.clear(this);
        // 立刻進前景；失敗時只記下尚未進前景。
        try {
            startForeground(NOTIFICATION_ID, buildNotification("Service starting"));
            foregroundStarted = true;
        } catch (SecurityException e) {
            foregroundStarted = false;
        } catch (Exception e) {
            foregroundStarted = false;
        }
        startHttpServer();
        // The first license check fires one LICENSE_CHECK_MS after creation. It is removed in
        // onDestroy.
        handler.postDelayed(licenseWatch, LICENSE_CHECK_MS);
    }

    private void startHttpServer() {
        // Guards against creating a second server. On failure the field is reset to null, so every
        // later httpServer != null check simply skips state updates.
        if (httpServer != null) return;
        try {
            httpServer = new LocalHttpServer(this);
            httpServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            // Seeds the server with the current state, which at creation is not running and the
            // default coordinate.
            httpServer.updateState(running, currentLat, currentLng);
            Log.i(TAG, "LocalHttpServer started on http://127.0.0.1:8765");
        } catch (Exception e) {
            Log.e(TAG, "LocalHttpServer failed to start", e);
            httpServer = null;
        }
    }

    private void stopHttpServer() {
        // Stop errors are ignored and the field is cleared regardless, so a later startHttpServer
        // call could create a fresh server.
        if (httpServer == null) return;
        try {
            httpServer.stop();
        } catch (Exception ignored) {
        }
        httpServer = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. Its null action matches no branch and falls
        // through to the generic refresh at the end, as does any unknown action.
        String action = intent != null ? intent.getAction() : null;
        // The whole dispatch holds stateLock, so no command can interleave with a RouteTick or
        // pushLoop running on the worker thread. Every branch returns START_STICKY.
        synchronized (stateLock) {
        // 尚未進前景時補進前景。
        ensureForeground();
        if (ACTION_STOP_LOCATION.equals(action)) {
            stopSimulation();
            return START_STICKY;
        }

        if ((ACTION_SET_LOCATION.equals(action) || ACTION_MOVE.equals(action)) && intent != null) {
            // Playback is cleared before the new point is stored so that no pending RouteTick can
            // overwrite it. pushLoop keeps running.
            stopRoutePlayback();  // 手動移動/設位置 → 自動結束路線播放
            currentLat = intent.getDoubleExtra(EXTRA_LAT, currentLat);
            currentLng = intent.getDoubleExtra(EXTRA_LNG, currentLng);
            // The immediate push makes the new point take effect at once. startPushing is a no-op
            // while already running, so a stream of MOVE intents never creates extra loops.
            push();
            startPushing();
            MockServiceState.update(currentLat, currentLng, true);
            // SET_LOCATION 立刻刷通知；MOVE 節流刷新。
            if (ACTION_SET_LOCATION.equals(action)) updateNotification();
            else maybeUpdateNotification();
            if (httpServer != null) httpServer.updateState(true, currentLat, currentLng);
            return START_STICKY;
        }

        if (ACTION_START_ROUTE.equals(action) && intent != null) {
            String routeJson = intent.getStringExtra(EXTRA_ROUTE_POINTS);
            double speedKmh = intent.getDoubleExtra(EXTRA_ROUTE_SPEED_KMH, 5.0);
            boolean loop = intent.getBooleanExtra(EXTRA_ROUTE_LOOP, false);
            boolean phoneStarted = intent.getBooleanExtra(EXTRA_ROUTE_PHONE_STARTED, false);
            // JSON parsing and the two-point check throw before any state is touched, so a bad
            // route leaves the current simulation as it was. routeName is set only when the start
            // succeeds.
            try {
                startRoutePlayback(routeJson, speedKmh, loop, phoneStarted);
                MockServiceState.routeName = intent.getStringExtra(EXTRA_ROUTE_NAME);
            } catch (Exception e) {
                Log.e(TAG, "start route failed", e);
            }
            return START_STICKY;
        }

        if (ACTION_PAUSE_ROUTE.equals(action)) {
            // This is a no-op unless a route is playing and not already paused. pushLoop is not
            // stopped, so the paused point keeps being re-sent.
            if (routePlaying && !routePaused) {
                routePaused = true;
                MockServiceState.routePaused = true;
                cancelRouteTick();
                updateNotification();
                Log.i(TAG, "route paused at idx " + routeIndex);
            }
            return START_STICKY;
        }

        if (ACTION_RESUME_ROUTE.equals(action)) {
            if (routePlaying && routePaused) {
                routePaused = false;
                MockServiceState.routePaused = false;
                // 從 paused 時點的 idx 繼續（routePoints 沒被覆寫，自然續航）
                long elapsed = SystemClock.uptimeMillis() - lastRouteStepAt;
                // For example, with a 1000 ms interval and a pause taken 300 ms after the last
                // step, the next tick comes 700 ms after resume. Any pause longer than the
                // interval gives a delay of 0.
                long delay = Math.max(0, routeStepIntervalMs - elapsed);
                scheduleRouteTick(delay);
                updateNotification();
                Log.i(TAG, "route resumed at idx " + routeIndex);
            }
            return START_STICKY;
        }

        if (ACTION_SET_ROUTE_SPEED.equals(action) && intent != null) {
            double newKmh = intent.getDoubleExtra(EXTRA_ROUTE_SPEED_KMH, routeCurrentSpeedKmh);
            // Speeds outside (0, 500] km/h are ignored. The dense points were spaced for one per
            // second at the base speed, so only the interval changes: base 5 and new 10 give
            // 5*1000/10 = 500 ms, and new 2.5 gives 2000 ms. The queued tick keeps its old delay,
            // and the new interval applies from the next repost.
            if (newKmh > 0 && newKmh <= 500.0) {
                routeCurrentSpeedKmh = newKmh;
                routeStepIntervalMs = (long) (routeBaseSpeedKmh * 1_000 / newKmh);
                Log.i(TAG, "route speed → " + newKmh + " km/h, interval=" + routeStepIntervalMs + "ms");
            }
            return START_STICKY;
        }

        if (ACTION_BOOT.equals(action)) {
            // Clearing taskRemoved keeps a later stopSimulation from shutting the service down.
            taskRemoved = false;
        }
        // Shared refresh for BOOT, null and unknown actions. It repaints the notification and
        // resyncs the HTTP server without changing any simulation state.
        updateNotification();
        if (httpServer != null) httpServer.updateState(running, currentLat, currentLng);
        return START_STICKY;
        } // end synchronized
    }

    private void stopSimulation() {
        synchronized (stateLock) {
            // 記下停止時的位置（給「回最後位置」用）
            if (running) {
                getSharedPreferences("jaltenix_ui", 0).edit()
                        .putLong("last_stop_lat_bits", Double.doubleToRawLongBits(currentLat))
                        .putLong("last_stop_lng_bits", Double.doubleToRawLongBits(currentLng))
                        .putLong("last_stop_at", System.currentTimeMillis())
                        .apply();
            }
            // Pushing and playback stop before updateNotification, so the rebuilt notification
            // already reads running == false and shows the idle text and buttons.
            stopPushing();
            stopRoutePlayback();  // 停路線
            MockLocationController.clear(this);
            updateNotification();
            MockServiceState.update(currentLat, currentLng, false);
            if (httpServer != null) httpServer.updateState(false, currentLat, currentLng);
        }
        // 任務已被划走且懸浮搖桿未顯示時，一併收掉服務。
        if (taskRemoved && !FloatingJoystickService.Companion.getShowing()) {
            shutDown();
        }
    }

    /**
     * Parsing and interpolation run outside stateLock, and only the swap of the finished array is
     * locked. The arguments countsSteps and loop come straight from the intent extras.
     */
    private void startRoutePlayback(String routeJson, double speedKmh, boolean loop, boolean countsSteps) throws Exception {
        JSONArray arr = new JSONArray(routeJson);
        if (arr.length() < 2) throw new IllegalArgumentException("路線至少要 2 個點");
        double[][] raw = new double[arr.length()][2];
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            raw[i][0] = p.getDouble("lat");
            raw[i][1] = p.getDouble("lng");
        }
        // 插值：每秒 1 個點，點距 = 速度 × 1 秒。
        double stepMeters = speedKmh / 3.6 * 1.0;
        List<double[]> dense = new ArrayList<>();
        dense.add(raw[0]);
        for (int i = 1; i < raw.length; i++) {
            double[] a = raw[i - 1];
            double[] b = raw[i];
            double meters = haversineMeters(a[0], a[1], b[0], b[1]);
            // The lower bound of 1 means a zero-length segment, such as duplicate raw points,
            // still contributes one entry.
            int steps = Math.max(1, (int) Math.ceil(meters / stepMeters));
            for (int k = 1; k <= steps; k++) {
                double t = (double) k / steps;
                dense.add(new double[]{
                        a[0] + (b[0] - a[0]) * t,
                        a[1] + (b[1] - a[1]) * t
                });
            }
        }
        double[][] route = dense.toArray(new double[0][]);
        synchronized (stateLock) {
            // The old tick is cancelled before the array is replaced, so a tick from the previous
            // route is rejected by its stale generation.
            cancelRouteTick();
            routePoints = route;
            routeIndex = 0;
            routePlaying = true;
            routePaused = false;
            routeLoop = loop;
            routeCountsSteps = countsSteps;
            // 起始每跳 1 秒
            routeStepIntervalMs = 1_000L;
            routeBaseSpeedKmh = speedKmh;
            routeCurrentSpeedKmh = speedKmh;
            MockServiceState.routeLoop = loop;
            MockServiceState.routePlaying = true;
            MockServiceState.routePaused = false;
            MockServiceState.routeIndex = 0;
            MockServiceState.routeTotal = routePoints.length;
            // 第一次 push 出起點
            double[] first = routePoints[0];
            currentLat = first[0];
            currentLng = first[1];
            push();
            startPushing();
            MockServiceState.update(currentLat, currentLng, true);
            updateNotification();
            Log.i(TAG, "route playback start: " + raw.length + " raw → " + routePoints.length + " interp points, step " + routeStepIntervalMs + "ms");
            // routeIndex is still 0, so the first tick re-emits the start point and visible
            // movement begins one interval later.
            scheduleRouteTick(0);
            if (httpServer != null) httpServer.updateState(true, currentLat, currentLng);
        }
    }

    /**
     * pushLoop and running are left untouched, so after a manual SET or MOVE the new point keeps
     * being pushed. The MockServiceState route fields are reset to match.
     */
    private void stopRoutePlayback() {
        synchronized (stateLock) {
            cancelRouteTick();
            routePlaying = false;
            routePaused = false;
            routePoints = null;
            routeIndex = 0;
            routeCountsSteps = false;
            MockServiceState.routePlaying = false;
            MockServiceState.routePaused = false;
            MockServiceState.routeIndex = 0;
            MockServiceState.routeTotal = 0;
            MockServiceState.routeName = null;
        }
    }

    private void cancelRouteTick() {
        synchronized (stateLock) {
            // Java monitors are reentrant, so this can be called from the other stateLock blocks.
            // Bumping the generation invalidates even a tick that removeCallbacks can no longer
            // catch because it is already running.
            routeGeneration++;
            if (handler != null && routeTick != null) handler.removeCallbacks(routeTick);
            routeTick = null;
        }
    }

    private void scheduleRouteTick(long delayMs) {
        synchronized (stateLock) {
            // Cancelling first keeps at most one RouteTick queued. The new tick takes the
            // just-bumped generation.
            cancelRouteTick();
            if (handler == null) return;
            routeTick = new RouteTick(routeGeneration);
            handler.postDelayed(routeTick, delayMs);
        }
    }

    /**
     * Each instance reposts itself with the same generation, so one chain continues until a cancel
     * or a new schedule bumps the generation.
     */
    private final class RouteTick implements Runnable {
        private final int generation;

        RouteTick(int generation) {
            this.generation = generation;
        }

        @Override
        public void run() {
            // A value of -1 means no walking distance to credit for this tick.
            double autoStepMeters = -1;
            synchronized (stateLock) {
                if (generation != routeGeneration) return;
                if (!routePlaying) return;
                if (routePaused) return;  // 保險絲：pause action 已 removeCallbacks，這邊二次確認
                if (routePoints == null) return;
                if (routeIndex >= routePoints.length) {
                    // If the ends are within 30 m, for example 20 m apart, the route restarts at
                    // index 0. Otherwise the array is reversed in place (Arrays.asList is backed
                    // by routePoints) and index 1 skips the turning point that was just pushed.
                    if (routeLoop && routePoints.length > 1) {
                        // 迴路判定：第一點與最後一點距離 <= 30m 視為閉環，直接 reset 到 idx=0 續繞；
                        // 否則視為開放式折返，反轉陣列讓下一圈折回原路線起點
                        double[] head = routePoints[0];
                        double[] tail = routePoints[routePoints.length - 1];
                        double closure = haversineMeters(head[0], head[1], tail[0], tail[1]);
                        if (closure <= 30.0) {
                            routeIndex = 0;
                        } else {
                            Collections.reverse(Arrays.asList(routePoints));
                            routeIndex = 1; // 避免重撞剛 push 的轉折點
                        }
                    } else {
                        routePlaying = false;
                        MockServiceState.routePlaying = false;
                        // Progress reads 100% after the final point.
                        MockServiceState.routeIndex = MockServiceState.routeTotal;
                        updateNotification();
                        Log.i(TAG, "route playback finished");
                        return;
                    }
                }
                // The index is incremented after reading, so MockServiceState.routeIndex holds the
                // count of points emitted so far.
                double[] target = routePoints[routeIndex++];
                // 計步路線才累計步數（單步過長忽略）
                if (routeCountsSteps) {
                    // Distance is measured from the previous position to the new target.
                    // Zero-length steps and steps of 200 m or more are not credited.
                    double meters = haversineMeters(currentLat, currentLng, target[0], target[1]);
                    if (meters > 0 && meters < MAX_STEP_METERS_FOR_STEPS) autoStepMeters = meters;
                }
                currentLat = target[0];
                currentLng = target[1];
                push();
                lastRouteStepAt = SystemClock.uptimeMillis();
                MockServiceState.routeIndex = routeIndex;
                MockServiceState.update(currentLat, currentLng, true);
                maybeUpdateNotification();
                if (httpServer != null) httpServer.updateState(true, currentLat, currentLng);
                // Reposting with the current interval is what makes speed changes take effect from
                // the next step.
                if (handler != null) handler.postDelayed(this, routeStepIntervalMs);
            }
            // 步數累計在鎖外做
            if (autoStepMeters > 0) {
                try {
                    Steps.INSTANCE.addWalkMeters(MockLocationService.this, autoStepMeters);
                } catch (Exception e) {
                    Log.w(TAG, "route auto steps failed", e);
                }
            }
        }
    }

    // 估算路線走完需要的秒數：實測公尺 / (km/h * 1000/3600)
    public static long estimateRouteSeconds(JSONArray arr, double speedKmh) {
        // Uses only the raw points, not the interpolated ones. Null input, fewer than two points
        // or malformed JSON all return 0. For example, 1000 m at 5 km/h gives 1000 / 1.389 ≈ 720
        // s.
        if (arr == null || arr.length() < 2) return 0;
        double totalMeters = 0;
        double[] prev = null;
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                double[] cur = {p.getDouble("lat"), p.getDouble("lng")};
                if (prev != null) totalMeters += haversineMeters(prev[0], prev[1], cur[0], cur[1]);
                prev = cur;
            }
        } catch (Exception e) { return 0; }
        return (long) (totalMeters / (speedKmh / 3.6));
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km. For example, 0.001° of latitude comes
     * to about 111 m.
     */
    private static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        double R = 6371000; // earth radius in meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        boolean active;
        // The state is read under the lock and the decision is made outside it, because shutDown
        // leads to onDestroy, which takes the lock again.
        synchronized (stateLock) {
            taskRemoved = true;
            active = running || routePlaying;
        }
        // 模擬運作中或懸浮搖桿仍顯示 ⇒ 服務續命；都沒有才收攤。
        if (!active && !FloatingJoystickService.Companion.getShowing()) {
            shutDown();
        }
    }

    private void shutDown() {
        try {
            // stopForeground(true) also removes the ongoing notification. stopSelf then leads to
            // onDestroy for the remaining cleanup.
            stopForeground(true);
        } catch (Exception ignored) {
        }
        foregroundStarted = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared first so stopIfAlive stops acting on a service that is being torn down.
        aliveInstance = null;
        if (handler != null) handler.removeCallbacks(licenseWatch);
        synchronized (stateLock) {
            stopPushing();
            // Also cancels any queued RouteTick, because stopRoutePlayback goes through
            // cancelRouteTick.
            stopRoutePlayback();
            MockLocationController.clear(this);
            MockServiceState.update(currentLat, currentLng, false);
        }
        stopHttpServer();
        if (workerThread != null) {
            // quitSafely lets messages that are already due finish, then ends the thread. The null
            // field stops any later reuse.
            workerThread.quitSafely();
            workerThread = null;
        }
        super.onDestroy();
    }

    /**
     * Callers hold stateLock, so the running flag and the single post stay consistent with
     * pushLoop's own check.
     */
    private void startPushing() {
        if (!running && handler != null) {
            running = true;
            handler.post(pushLoop);
        }
        // else: 已在推送，不重複 post，避免出現兩條 push chain
    }

    private void stopPushing() {
        // Setting the flag false makes a pushLoop that is already running return without
        // reposting, even if removeCallbacks misses it.
        running = false;
        if (handler != null) {
            handler.removeCallbacks(pushLoop);
        }
    }

    /**
     * Each run pushes once and reposts itself every PUSH_INTERVAL_MS until running turns false.
     */
    private final Runnable pushLoop = new Runnable() {
        @Override
        public void run() {
            // running 檢查放在 stateLock 內：與 stopPushing/stopSimulation 一致加鎖，狀態切換才可見。
            synchronized (stateLock) {
                if (!running) return;
                push();
                handler.postDelayed(this, PUSH_INTERVAL_MS);
            }
        }
    };

    private void push() {
        boolean ok = MockLocationController.pushLocation(this, currentLat, currentLng);
        // Each push records success or failure in MockServiceState.mockFailed, so the latest
        // attempt's result is always what gets reported.
        MockServiceState.mockFailed = !ok;
    }

    /**
     * getForegroundService lets a notification button start the service in foreground mode even if
     * it is not running. The fixed request codes keep the stop button and the pause/resume button
     * as separate PendingIntents.
     */
    private PendingIntent servicePi(int requestCode, String action) {
        Intent svc = new Intent(this, MockLocationService.class).setAction(action);
        return PendingIntent.getForegroundService(this, requestCode, svc,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The text argument is shown only while running; otherwise a fixed idle line is used. The stop
     * button appears only while running, pause/resume only during route playback, and the joystick
     * toggle always.
     */
    private Notification buildNotification(String text) {
        Intent open = new Intent(this, JaltenixActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(
                this,
                1,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(running ? "Jaltenix 模擬中" : "Jaltenix")
                .setContentText(running ? text : "待命中 · 點這裡打開 Jaltenix")
                .setContentIntent(contentPi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                // 鎖屏顯示的公開版本
                .setPublicVersion(buildPublicNotification(contentPi))
                // 全程安靜：後續更新不響、不震、不彈 heads-up
                .setSilent(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (running) {
            // 模擬中才顯示停止按鈕
            builder.addAction(0, "停止模擬",
                    servicePi(2, ACTION_STOP_LOCATION));
            // 通知按鈕：只在路線播放中顯示，避免模擬定位狀態還要掛暫停/繼續死按鈕。
            if (routePlaying) {
                boolean paused = routePaused;
                builder.addAction(0, paused ? "繼續" : "暫停",
                        servicePi(3, paused ? ACTION_RESUME_ROUTE : ACTION_PAUSE_ROUTE));
            }
        }
        // 懸浮搖桿切換：showing=true 時顯示「收起搖桿」。
        Intent toggleIntent = new Intent(this, FloatingJoystickService.class)
                .setAction("toggle");
        int toggleFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent togglePi = PendingIntent.getService(this, 4, toggleIntent, toggleFlags);
        builder.addAction(0,
                FloatingJoystickService.Companion.getShowing() ? "收起搖桿" : "懸浮搖桿",
                togglePi);
        return builder.build();
    }

    /**
     * Same title and buttons as the private notification, but without the joystick toggle and with
     * generic text only.
     */
    private Notification buildPublicNotification(PendingIntent contentPi) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(running ? "Jaltenix 模擬中" : "Jaltenix")
                // 公共版 = 系統鎖屏側看到的摘要，故意做得籠統，不露真實座標／時間
                .setContentText(running ? "模擬定位進行中" : "待命中")
                .setContentIntent(contentPi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSilent(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (running) {
            builder.addAction(0, "停止模擬", servicePi(2, ACTION_STOP_LOCATION));
            if (routePlaying) {
                boolean paused = routePaused;
                builder.addAction(0, paused ? "繼續" : "暫停",
                        servicePi(3, paused ? ACTION_RESUME_ROUTE : ACTION_PAUSE_ROUTE));
            }
        }
        return builder.build();
    }

    private String statusText() {
        if (!running) return "待命中";
        if (routePlaying && routePoints != null) {
            // For example, routeIndex 50 of 200 points gives 25%. Math.max keeps the divisor at
            // least 1.
            int pct = (int) Math.round(100.0 * routeIndex / Math.max(1, routePoints.length));
            return (routePaused ? "路線暫停 " : "路線播放中 ") + pct + "%";
        }
        // 通知不顯示座標
        return "模擬定位進行中 · 點這裡打開 Jaltenix";
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // lastNotifyAt is recorded only when a post actually happens, so the throttle measures
        // from the last real refresh.
        if (!foregroundStarted) return; // 尚未進前景就不硬刷通知
        lastNotifyAt = System.currentTimeMillis();
        manager.notify(NOTIFICATION_ID, buildNotification(statusText()));
    }

    // 距上次刷通知超過 5 秒才刷。
    private void maybeUpdateNotification() {
        // Used for MOVE intents and route ticks, which can arrive every second or faster. State
        // changes such as pause and resume call updateNotification directly.
        if (System.currentTimeMillis() - lastNotifyAt > 5_000) updateNotification();
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            // The older channel id is deleted on every creation. Any exception there is ignored,
            // so channel creation still proceeds.
            manager.deleteNotificationChannel(OLD_CHANNEL_ID);
        } catch (Exception ignored) {
        }
        // 單一安靜狀態頻道：IMPORTANCE_DEFAULT，關掉聲音與震動
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Jaltenix 狀態",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        // Sound and vibration are turned off on the channel itself, in addition to setSilent on
        // each notification.
        channel.setDescription("模擬中／待命中、停止與懸浮搖桿按鈕（不會響、不會震動）");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service. All control goes through intents,
        // start and stopIfAlive.
        return null;
    }

    // ── 授權監控 ──────────────────────────────────────────────────────────
    // 每 60 秒在背景 worker 檢查一次授權。

    private final Runnable licenseWatch = new Runnable() {
        @Override
        public void run() {
            // A failed check is logged, and the runnable still reposts itself, so checks continue
            // every LICENSE_CHECK_MS on the worker thread.
            try {
                checkLicense();
            } catch (Exception e) {
                Log.w(TAG, "license check failed", e);
            }
            if (handler != null) handler.postDelayed(this, LICENSE_CHECK_MS);
        }
    };

    /** 背景檢查：授權已失效就收掉手機端啟動的模擬。 */
    private void checkLicense() {
        boolean hasSimulation;
        // The check exits early when neither pushing nor a route is active.
        synchronized (stateLock) {
            hasSimulation = running || routePlaying;
        }
        if (!hasSimulation) return;
        // 只處理手機端啟動、且之後沒有桌面指令的模擬
        SharedPreferences prefs = getSharedPreferences("jaltenix_ui", 0);
        // For example, a phone start at time T followed by a desktop command at T+10 makes
        // lastDesktopCommandAt greater than T, so the simulation is left alone.
        boolean phoneStarted = prefs.getBoolean("phone_started", false)
                && MockServiceState.lastDesktopCommandAt
                    <= prefs.getLong("phone_started_at", 0);
        if (!phoneStarted) return;
        // Account.serviceTick returns null when nothing needs doing, and otherwise a message that
        // is passed on to the alert.
        String errMsg = Account.INSTANCE.serviceTick(this);
        if (errMsg == null) return; // 授權仍有效
        Log.i(TAG, "phone-started simulation stopped by license check");
        // 回主執行緒清旗標、停止模擬並發出提醒
        new Handler(Looper.getMainLooper()).post(() -> {
            getSharedPreferences("jaltenix_ui", 0).edit().putBoolean("phone_started", false).apply();
            stopSimulation();
            notifyLicenseStopped(this, errMsg);
        });
    }

    /**
     * 高優先使用者提醒：授權失效、模擬已被停止。
     */
    public static void notifyLicenseStopped(Context ctx, String errMsg) {
        try {
            NotificationManager manager =
                    (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID,
                    "Jaltenix 授權提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            alertChannel.setDescription("授權失效、模擬定位被停止時提醒");
            alertChannel.enableVibration(true);
            alertChannel.setVibrationPattern(new long[]{0, 400, 200, 400});
            manager.createNotificationChannel(alertChannel);
            Intent open = new Intent(ctx, JaltenixActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 6 keeps this PendingIntent separate from the status notification's
            // content intent, which uses 1.
            PendingIntent pi = PendingIntent.getActivity(ctx, 6, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String detail = (errMsg != null && !errMsg.isEmpty()) ? errMsg : "授權需要確認";
            String text = detail + "。模擬定位已停止，手機回到真實位置。";
            manager.notify(ALERT_NOTIFICATION_ID, new NotificationCompat.Builder(ctx, ALERT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("授權失效，已停止模擬")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .build());
        } catch (Exception e) {
            // Any failure while building or posting the alert is only logged and never reaches the
            // caller.
            Log.w(TAG, "license alert failed", e);
        }
    }

}
