/*
 * Holds process-wide mock-location and route-playback state in static fields that are read and
 * written directly by the receiver, the service and other callers.
 */
package com.jaltenix.gpscontroller;

/**
 * GPS 模擬控制器 — 模擬服務執行狀態。
 *
 * <p>所有欄位皆為 volatile，供不同執行緒安全讀取。</p>
 */
public final class MockServiceState {
    public static volatile boolean running = false;
    public static volatile double lat = 0.0;
    public static volatile double lng = 0.0;
    public static volatile boolean routePlaying = false;
    public static volatile boolean routePaused = false;
    public static volatile boolean routeLoop = false;
    public static volatile String routeName;
    public static volatile int routeIndex = 0;
    public static volatile int routeTotal = 0;
    // 紀錄最後一次收到電腦控制端廣播指令的時間 (System.currentTimeMillis) 與座標。
    public static volatile long lastDesktopCommandAt = 0;
    public static volatile double lastDesktopLat = 0.0;
    public static volatile double lastDesktopLng = 0.0;
    public static volatile boolean mockFailed = false;

    public static void update(double latitude, double longitude, boolean runningFlag) {
        lat = latitude;
        lng = longitude;
        running = runningFlag;
    }

    /**
     * lat, lng, the last desktop command fields and mockFailed are left unchanged, so the last
     * known position stays readable after a stop.
     */
    public static void markStopped() {
        running = false;
        routePlaying = false;
        routePaused = false;
        routeIndex = 0;
        routeTotal = 0;
        routeName = null;
    }
}
