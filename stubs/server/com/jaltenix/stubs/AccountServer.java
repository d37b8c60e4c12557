/*
 * Stand-in for the account, warehouse and update server the app reaches through ApiHost
 * (https://api.gpscontroller.example). A small local HTTP server on 127.0.0.1 that answers in the
 * shapes the app parses. It never grants a licence: login codes may be "sent" (no mail goes out),
 * but verify, the phone trial, heartbeats and desktop trial tokens are always refused. It holds
 * one app release (by default the app's own version), which it offers as the newest and serves as
 * a file; with none it answers 404. Point the app at it
 * with the system property jaltenix.api.base (see README).
 */
package com.jaltenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer implements AutoCloseable {
    private static final String SECRET = "HMAC_SECRET_PLACEHOLDER";
    private static final long SKEW_MS = 5 * 60_000L;

    /** One app release: its version and the package file. */
    public static final class Release {
        final int code; final String name; final String notes; final byte[] file;
        public Release(int code, String name, String notes, byte[] file) {
            this.code = code; this.name = name; this.notes = notes; this.file = file;
        }
    }

    private final HttpServer server;
    /** The newest release it holds; by default the version the app is. */
    private volatile Release release = new Release(27, "1.0.5", "", new byte[0]);

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void setRelease(Release r) { release = r; }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try { route(ex); } catch (Exception e) {
            byte[] b = ("{\"ok\":false,\"error\":\"bad_request\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        if (path.equals("/api/health")) { json(ex, 200, new JSONObject().put("ok", true)); return; }
        if (path.equals("/api/app/latest")) { latest(ex); return; }
        if (path.equals("/api/app/download")) { download(ex); return; }
        if (path.startsWith("/api/account/warehouse") || path.startsWith("/api/account/special")) {
            warehouse(ex, path.substring("/api/account/".length()));
            return;
        }
        if (path.startsWith("/api/account/")) { account(ex, path.substring("/api/account/".length()), body); return; }
        json(ex, 404, error("not_found", "沒有這個 API"));
    }

    /** Signed account calls: timestamp + "." + body, HMAC-SHA256, within five minutes. */
    private void account(HttpExchange ex, String action, byte[] body) throws Exception {
        String ts = ex.getRequestHeaders().getFirst("X-Jaltenix-Timestamp");
        String sig = ex.getRequestHeaders().getFirst("X-Jaltenix-Hmac");
        String text = new String(body, StandardCharsets.UTF_8);
        long t;
        try { t = Long.parseLong(ts); } catch (RuntimeException e) { t = 0; }
        if (Math.abs(System.currentTimeMillis() - t) > SKEW_MS) {
            json(ex, 403, error("timestamp_out_of_window", "時間不正確")); return;
        }
        if (sig == null || !sig.equals(hmac(ts + "." + text))) {
            json(ex, 403, error("bad_signature", "簽章不正確")); return;
        }
        JSONObject in = new JSONObject(text);
        switch (action) {
            case "request-code": {
                String email = in.optString("email");
                int at = email.indexOf('@');
                if (at <= 0 || !email.substring(at + 1).contains(".")) json(ex, 400, error("invalid_email", "Email 格式不正確"));
                else json(ex, 200, new JSONObject().put("ok", true).put("sent", true));
                return;
            }
            case "verify": json(ex, 403, error("invalid_code", "驗證碼錯誤")); return;
            case "phone-trial": json(ex, 403, error("trial_unavailable", "這支手機目前不能開通試用")); return;
            case "heartbeat": json(ex, 403, error("invalid_token", "授權已失效，請重新登入")); return;
            case "verify-push": json(ex, 403, error("invalid_trial_token", "電腦送來的試用無法確認")); return;
            case "logout": json(ex, 200, new JSONObject().put("ok", true)); return;
            default: json(ex, 404, error("not_found", "沒有這個動作"));
        }
    }

    /** Mushrooms in the warehouse (size, kind) and special spots (region): only counted for teasers. */
    private static final String[][] MUSHROOMS = {{"大", "紅菇"}, {"大", "藍菇"}, {"中", "紅菇"}, {"小", "黃菇"}, {"小", "紅菇"}};
    private static final String[] SPECIAL_REGIONS = {"台北", "台北", "新北", "台中", "高雄"};

    /** Warehouse and special places answer as for a device without a licence: counts, no places. */
    private void warehouse(HttpExchange ex, String action) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) { json(ex, 401, error("invalid_token", "授權已失效，請重新登入")); return; }
        if (action.equals("warehouse")) {
            JSONObject bySize = new JSONObject();
            JSONArray kinds = new JSONArray();
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            for (String[] m : MUSHROOMS) { bySize.put(m[0], bySize.optInt(m[0]) + 1); seen.add(m[1]); }
            for (String k : seen) kinds.put(k);
            json(ex, 200, new JSONObject().put("subscriber", false).put("teaser",
                    new JSONObject().put("total", MUSHROOMS.length).put("by_size", bySize).put("kinds", kinds)));
            return;
        }
        if (action.equals("special-places")) {
            JSONObject regions = new JSONObject();
            for (String r : SPECIAL_REGIONS) regions.put(r, regions.optInt(r) + 1);
            json(ex, 200, new JSONObject().put("subscriber", false).put("total", SPECIAL_REGIONS.length).put("regions", regions));
            return;
        }
        json(ex, 403, error("login_required", "要登入才能使用"));
    }

    private void latest(HttpExchange ex) throws Exception {
        Release r = release;
        if (r == null) { json(ex, 404, error("no_release", "沒有可用的版本")); return; }
        json(ex, 200, new JSONObject().put("version_code", r.code).put("version_name", r.name).put("notes", r.notes));
    }

    private void download(HttpExchange ex) throws Exception {
        Release r = release;
        String q = ex.getRequestURI().getQuery();
        if (r == null || q == null || !q.equals("code=" + r.code)) { json(ex, 404, error("no_release", "沒有這個版本")); return; }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, r.file.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.file); }
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("ok", false).put("error", code).put("message", message);
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws Exception {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
