/*
 * Serves a small JSON API on loopback so a desktop client can read mock-location state, pull or
 * replace the stored companion snapshot, and exchange device account data. serve wraps route and
 * adds no-store to every response. route rejects non-/api/ paths, then checks the remote address,
 * the Host header and the desktop header, answers /api/health, and checks the desktop token before
 * dispatching the other endpoints. The values reported by /api/status come only from the last
 * updateState call.
 */
package com.jaltenix.gpscontroller;

import android.content.Context;
import android.util.Log;

import com.jaltenix.gpscontroller.ui.Account;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GPS 模擬控制器 — 本機 HTTP 橋接 (NanoHTTPD)，只 bind 127.0.0.1:8765。
 *
 * <p>所有 /api/ 請求都須來自本機位址、Host 為 loopback 且帶桌面 header；除 {@code /api/health} 外，
 * 其餘 API 另須以<b>常數時間比對</b>桌面連線金鑰（{@code x-jaltenix-token} 標頭）。
 * 所有錯誤回 {@code application/json}，所有回應一律 no-store。</p>
 */
public class LocalHttpServer extends NanoHTTPD {
    private static final String TAG = "LocalHttpServer";
    public static final int DEFAULT_PORT = 8765;
    private static final String BIND_HOST = "127.0.0.1";

    /** 桌面 → 此橋接的連線金鑰標頭名稱。 */
    private static final String TOKEN_HEADER = "x-jaltenix-token";

    private final Context appContext;

    /**
     * Written by updateState and read by /api/status on request threads, both under this object's
     * lock, so a status shows the three as one update set them.
     */
    private volatile boolean running = false;
    private volatile double currentLat = 0.0;
    private volatile double currentLng = 0.0;

    public LocalHttpServer(Context context) {
        super(BIND_HOST, DEFAULT_PORT);
        this.appContext = context.getApplicationContext();
    }

    public synchronized void updateState(boolean running, double lat, double lng) {
        this.running = running;
        this.currentLat = lat;
        this.currentLng = lng;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // 最外層兜底：handler 例外一律回 JSON 錯誤，不讓 NanoHTTPD 回 HTML 錯誤頁。
        try {
            // noCache is applied once here, so every branch of route, including the 401, 403 and
            // 404 responses, carries Cache-Control: no-store.
            return noCache(route(session, session.getMethod(), session.getUri()));
        } catch (Exception e) {
            Log.e(TAG, "handler threw", e);
            // Malformed request JSON and CompanionStore or Account failures all end here;
            // jsonError maps every code except forbidden to BAD_REQUEST, so the client gets a 400
            // internal_error.
            return noCache(jsonError("internal_error", e.getMessage()));
        }
    }

    private Response route(IHTTPSession session, Method method, String uri) throws Exception {
        if (!uri.startsWith("/api/")) {
            return jsonNotFound();
        }

        // 入口收緊：須為本機來源、Host 為 loopback、且帶桌面 header，任一道不過即 403 短路。
        String remoteIp = session.getRemoteIpAddress();
        // Only these two literal loopback strings are accepted; a null remote address is not
        // rejected here and moves on to the Host check.
        if (remoteIp != null && !remoteIp.equals("127.0.0.1") && !remoteIp.equals("0:0:0:0:0:0:0:1")) {
            return jsonError("forbidden", "只接受本機 / adb forward 連線");
        }
        String hostHeader = session.getHeaders().get("host");
        // Refuses requests whose Host names anything other than a loopback name; isLoopbackHost
        // lets a missing or blank Host through.
        if (!isLoopbackHost(hostHeader)) {
            return jsonError("forbidden", "bad host");
        }
        // 強制顯式 `x-jaltenix-desktop` header：擋下無法加 custom header 的 simple request。
        if (session.getHeaders().get(DESKTOP_HEADER) == null) {
            // Only the presence of the header is tested; any value passes.
            return jsonError("forbidden", "missing desktop header");
        }

        // 健康檢查：不比對金鑰，尚未儲存桌面連線金鑰時也能自我診斷。僅暴露版本與 feature。
        if ("/api/health".equals(uri) && method == Method.GET) {
            // Answered before checkDesktopToken, so a desktop can detect the bridge and its
            // features before any key is stored; the version fields come from BuildConfig.
            JSONObject obj = new JSONObject();
            obj.put("ok", true);
            obj.put("app", "jaltenix-companion");
            obj.put("version", BuildConfig.VERSION_NAME);
            obj.put("versionCode", BuildConfig.VERSION_CODE);
            JSONArray feats = new JSONArray();
            feats.put("device-account");
            feats.put("sync-v1");
            feats.put("desktop-token");
            feats.put("device-token-v2");
            obj.put("features", feats);
            return jsonOk(obj);
        }

        // 以下 API 一律需要持有桌面連線金鑰；未設或比對失敗皆回 401 desktop_token_required。
        Response authResp = checkDesktopToken(session);
        // A non-null result is the 401 to send back; null means the key matched and routing
        // continues.
        if (authResp != null) return authResp;

        if ("/api/status".equals(uri) && method == Method.GET) {
            JSONObject obj = new JSONObject();
            obj.put("ok", true);
            synchronized (this) {
                obj.put("running", running);
                obj.put("lat", currentLat);
                obj.put("lng", currentLng);
            }
            return jsonOk(obj);
        }

        if ("/api/sync/local".equals(uri) && method == Method.GET) {
            // Returns the snapshot object exactly as readSnapshot gives it, with no ok field
            // added.
            return jsonOk(new CompanionStore(appContext).readSnapshot());
        }

        if ("/api/sync/replace".equals(uri) && method == Method.POST) {
            // 讀固定長度 body；缺 Content-Length 一律 bad_request。
            String bodyStr = readRequestBody(session);
            // readRequestBody returns null for a missing, non-numeric, zero or over-8MB
            // Content-Length, so all of these are reported as a missing body.
            if (bodyStr == null || bodyStr.isEmpty()) {
                return jsonError("bad_request", "缺 body");
            }
            // A body that is not a JSON object throws here and reaches the catch in serve.
            JSONObject incoming = new JSONObject(bodyStr);
            // 電腦端帶進來的 license 欄位一律忽略，不覆寫。
            incoming.remove("license");
            // Because license was removed first, the object passed to replaceSnapshot never
            // carries a license key.
            new CompanionStore(appContext).replaceSnapshot(incoming, "desktop-push");

            JSONObject resp = new JSONObject();
            resp.put("ok", true);
            // Counts come from the object that was sent: 3 coords and no routes key gives coords
            // 3, routes 0, and a key that is not an array also counts 0.
            resp.put("coords", incoming.optJSONArray("coords") == null ? 0 : incoming.optJSONArray("coords").length());
            resp.put("routes", incoming.optJSONArray("routes") == null ? 0 : incoming.optJSONArray("routes").length());
            return jsonOk(resp);
        }

        // 設備資訊與試用 token 交換 API。
        if ("/api/device-info".equals(uri) && method == Method.GET) {
            JSONObject info = Account.INSTANCE.deviceInfo(appContext);
            // Added onto the object from deviceInfo, so these keys overwrite any keys of the same
            // name in it.
            info.put("ok", true);
            info.put("logged_in", Account.INSTANCE.hasToken(appContext));
            return jsonOk(info);
        }

        if ("/api/device-token".equals(uri) && method == Method.POST) {
            String bodyStr = readRequestBody(session);
            if (bodyStr == null || bodyStr.isEmpty()) {
                return jsonError("bad_request", "缺 body");
            }
            JSONObject tokenJson = new JSONObject(bodyStr);
            // A missing or empty device_token both give 400 before acceptTrialToken is called.
            if (tokenJson.optString("device_token", "").isEmpty()) {
                return jsonError("bad_request", "缺 device_token");
            }
            // 存入試用 token
            JSONObject result = Account.INSTANCE.acceptTrialToken(appContext, tokenJson);
            return jsonOk(result);
        }

        // Known paths called with the wrong method also fall through to this 404.
        return jsonNotFound();
    }

    /** 桌面端必帶的 header。 */
    private static final String DESKTOP_HEADER = "x-jaltenix-desktop";

    /**
     * Host header 是否為本機 loopback（127.0.0.1 / localhost / ::1）。
     * IPv6 字面量以方括號包覆才帶 port，例 {@code [::1]:8765}，須先取出括號內的位址；
     * 裸 IPv6（無括號、含多個冒號）不是合法 Host，保守拒絕。
     */
    static boolean isLoopbackHost(String hostHeader) {
        if (hostHeader == null) return true; // 無 Host 不在此擋
        String h = hostHeader.trim().toLowerCase(Locale.ROOT);
        if (h.isEmpty()) return true;
        if (h.startsWith("[")) {                      // 方括號 IPv6：[::1] 或 [::1]:8765
            int end = h.indexOf(']');
            if (end < 0) return false;
            h = h.substring(1, end);
        } else {
            int first = h.indexOf(':');
            // Traced examples: "LocalHost:8765" lowercases and loses its port, becoming localhost,
            // so it passes; "[::1]:8765" becomes ::1 and passes; a bare "::1" has two colons and
            // fails; "example.com" fails the final comparison.
            if (first >= 0 && h.indexOf(':', first + 1) >= 0) return false; // 裸 IPv6 → 保守拒（不合法 Host）
            if (first >= 0) h = h.substring(0, first); // 剝 port（僅單冒號：host 或 IPv4:port）
        }
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1");
    }

    /**
     * 回 null = 通過；回 Response = 應直接回傳的拒絕訊息。
     * <ul>
     *   <li>金鑰未設 → 401 desktop_token_required（提示電腦尚未寫入金鑰）。</li>
     *   <li>缺 / 比對不過 → 401 desktop_token_required（提示重新連接電腦）。</li>
     * </ul>
     * 比對用常數時間以防 timing oracle。
     */
    private Response checkDesktopToken(IHTTPSession session) {
        String stored = DesktopTokenReceiver.storedToken(appContext);
        if (stored == null) {
            return jsonErrorStatus(Response.Status.UNAUTHORIZED, "desktop_token_required",
                    "電腦還沒把連線金鑰寫進手機");
        }
        String provided = session.getHeaders().get(TOKEN_HEADER);
        // The header value is trimmed but the stored key is not, so whitespace around the header
        // value is tolerated.
        if (provided == null || !constantTimeEquals(stored, provided.trim())) {
            return jsonErrorStatus(Response.Status.UNAUTHORIZED, "desktop_token_required",
                    "連線金鑰不對，請重新連接電腦");
        }
        return null;
    }

    /** 常數時間字串比對（長度不等也跑完整個迴圈，不早退）。 */
    private static boolean constantTimeEquals(String a, String b) {
        byte[] ab = a.getBytes(StandardCharsets.UTF_8);
        byte[] bb = b.getBytes(StandardCharsets.UTF_8);
        // Starting diff from the XOR of the lengths makes a prefix fail: "abc" against "ab" gives
        // 3^2=1. The loop always covers the stored key's length, padding the other side with 0, so
        // it never exits early on a mismatch.
        int diff = ab.length ^ bb.length;
        for (int i = 0; i < ab.length; i++) {
            byte bv = i < bb.length ? bb[i] : 0;
            diff |= ab[i] ^ bv;
        }
        return diff == 0;
    }

    /**
     * 讀固定長度 POST body；缺 / 非法 Content-Length 回 null。
     */
    private static String readRequestBody(IHTTPSession session) {
        try {
            String lenStr = session.getHeaders().get("content-length");
            if (lenStr == null) return null;
            int len = Integer.parseInt(lenStr);
            if (len <= 0 || len > 8 * 1024 * 1024) return null; // 封頂 8MB，防巨大 body OOM
            byte[] buf = new byte[len];
            InputStream in = session.getInputStream();
            int read = 0;
            // A single read may return fewer bytes than requested, so the loop repeats; if the
            // stream ends early it stops and only the bytes read are decoded.
            while (read < len) {
                int n = in.read(buf, read, len - read);
                if (n < 0) break;
                read += n;
            }
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 任何回應都不要被 client/proxy 快取。 */
    private static Response noCache(Response resp) {
        resp.addHeader("Cache-Control", "no-store");
        return resp;
    }

    private Response jsonOk(JSONObject obj) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", obj.toString());
    }

    /** 通用 4xx：forbidden→403，其餘→400。一律 JSON，絕不回 HTML 錯誤頁。 */
    private Response jsonError(String code, String message) {
        Response.Status status = "forbidden".equals(code) ? Response.Status.FORBIDDEN : Response.Status.BAD_REQUEST;
        return jsonErrorStatus(status, code, message);
    }

    /** 明確 HTTP 狀態 + 結構化 JSON 錯誤。 */
    private Response jsonErrorStatus(Response.Status status, String code, String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ok", false);
            obj.put("error", code);
            // The same code goes under both error and error_code, so a client reading either key
            // sees it.
            obj.put("error_code", code);
            obj.put("message", message);
            return newFixedLengthResponse(status, "application/json; charset=utf-8", obj.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "internal error");
        }
    }

    private Response jsonNotFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json; charset=utf-8", "{\"ok\":false}");
    }

}
