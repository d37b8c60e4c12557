/*
 * Keeps a phone-side copy of coordinates, routes and their two category lists as JSON text in one
 * private SharedPreferences file, along with the time and host of the last full sync. Both
 * replaceSnapshot and writeLocal send the incoming snapshot through write, which cleans each list:
 * it drops items without an id, drops invalid points and empty routes, and prunes old deletion
 * markers. Pruned markers go into a persisted id-to-time map, so later copies of an item that are
 * no newer than its prune are skipped. readSnapshot returns the stored lists in the same shape,
 * plus the sync fields, while addCoord and addRoute append to the stored lists without cleaning.
 */
package com.jaltenix.gpscontroller;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompanionStore {
    private static final String PREFS = "jaltenix_companion_store";
    private static final String KEY_COORDS_JSON = "coords_json";
    private static final String KEY_ROUTES_JSON = "routes_json";
    private static final String KEY_COORD_CATEGORIES_JSON = "coord_categories_json";
    private static final String KEY_ROUTE_CATEGORIES_JSON = "route_categories_json";
    private static final String KEY_LAST_SYNCED_AT = "last_synced_at";
    private static final String KEY_LAST_SYNC_HOST = "last_sync_host";
    private static final String KEY_PRUNED_TOMBSTONES = "pruned_tombstones_json";
    /**
     * 90 days in milliseconds: 90 × 86,400,000 = 7,776,000,000.
     */
    private static final long TOMBSTONE_KEEP_MS = 90L * 24L * 60L * 60L * 1000L;
    /** Bounded memory so pruned imported tombstones cannot grow without limit. */
    private static final int PRUNED_MAX = 5000;

    private final SharedPreferences prefs;

    public CompanionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Passes the sync time as both now and lastSyncedAt, so a tombstone is pruned once it is over
     * 90 days old. The new lastSyncedAt is written after the lists, in a separate editor.
     */
    public void replaceSnapshot(JSONObject snapshot, String desktopHost) {
        long now = System.currentTimeMillis();
        write(snapshot, now, now);
        SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAST_SYNCED_AT, now);
        if (desktopHost != null) editor.putString(KEY_LAST_SYNC_HOST, desktopHost);
        editor.apply();
    }

    /**
     * Keeps the stored last-sync time: with 0 (never synced) any stale tombstone may be pruned,
     * otherwise only tombstones older than that sync.
     */
    public void writeLocal(JSONObject snapshot) {
        write(snapshot, System.currentTimeMillis(), prefs.getLong(KEY_LAST_SYNCED_AT, 0));
    }

    private void write(JSONObject snapshot, long now, long lastSyncedAt) {
        // Locking on the class serializes the read, update and write of the pruned map across
        // every CompanionStore instance in the process.
        synchronized (CompanionStore.class) {
            Map<String, Long> pruned = readPruned();
            int before = pruned.size();
            JSONArray coords = clean(snapshot.opt("coords"), true, pruned, now, lastSyncedAt);
            JSONArray routes = clean(snapshot.opt("routes"), false, pruned, now, lastSyncedAt);
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_COORDS_JSON, coords.toString())
                    .putString(KEY_ROUTES_JSON, routes.toString())
                    .putString(KEY_COORD_CATEGORIES_JSON, cleanCategories(snapshot.opt("coordCategories")).toString())
                    .putString(KEY_ROUTE_CATEGORIES_JSON, cleanCategories(snapshot.opt("routeCategories")).toString());
            // clean only adds to the map, so a size change means new prunes and the map must be
            // rewritten.
            if (pruned.size() != before) editor.putString(KEY_PRUNED_TOMBSTONES, prunedToJson(pruned));
            editor.apply();
        }
    }

    public JSONObject readSnapshot() {
        JSONObject out = new JSONObject();
        try {
            out.put("coords", readArray(KEY_COORDS_JSON));
            out.put("routes", readArray(KEY_ROUTES_JSON));
            out.put("coordCategories", readArray(KEY_COORD_CATEGORIES_JSON));
            out.put("routeCategories", readArray(KEY_ROUTE_CATEGORIES_JSON));
            out.put("lastSyncedAt", prefs.getLong(KEY_LAST_SYNCED_AT, 0));
            out.put("lastSyncHost", prefs.getString(KEY_LAST_SYNC_HOST, ""));
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * A missing key or unparseable stored text both give an empty array, so readers never see
     * null.
     */
    private JSONArray readArray(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    public long lastSyncedAt() {
        return prefs.getLong(KEY_LAST_SYNCED_AT, 0);
    }

    public String lastSyncHost() {
        return prefs.getString(KEY_LAST_SYNC_HOST, "");
    }

    /**
     * The timestamps are ISO-8601 instant strings, which parseTime reads back through
     * Instant.parse. Locale.US keeps '.' as the decimal mark, so lat 48.1 becomes "48.100000".
     */
    public void addCoord(String name, String category, double lat, double lng) {
        try {
            JSONArray coords = new JSONArray(prefs.getString(KEY_COORDS_JSON, "[]"));
            JSONObject item = new JSONObject();
            String now = Instant.now().toString();
            item.put("id", "m-" + UUID.randomUUID());
            item.put("name", name);
            item.put("category", category == null ? "" : category);
            JSONObject point = new JSONObject();
            point.put("lat", lat);
            point.put("lng", lng);
            item.put("point", point);
            item.put("rawInput", String.format(Locale.US, "%.6f, %.6f", lat, lng));
            item.put("createdAt", now);
            item.put("updatedAt", now);
            coords.put(item);
            prefs.edit().putString(KEY_COORDS_JSON, coords.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * The id is created before the try block, so it is returned even if building or storing the
     * JSON fails.
     */
    public String addRoute(String name, String category, JSONArray points) {
        String id = "m-" + UUID.randomUUID();
        try {
            JSONArray routes = new JSONArray(prefs.getString(KEY_ROUTES_JSON, "[]"));
            JSONObject item = new JSONObject();
            String now = Instant.now().toString();
            item.put("id", id);
            item.put("name", name);
            item.put("category", category == null ? "" : category);
            item.put("isFavorite", false);
            item.put("points", points);
            item.put("createdAt", now);
            item.put("updatedAt", now);
            routes.put(item);
            prefs.edit().putString(KEY_ROUTES_JSON, routes.toString()).apply();
        } catch (JSONException ignored) {}
        return id;
    }

    /**
     * This also erases the pruned-tombstone map and the sync time and host, so afterwards
     * writeLocal treats the store as never synced.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    /** Merge time of an item: updatedAt, else createdAt, else Long.MIN_VALUE. */
    public static long itemTime(JSONObject item) {
        long updated = parseTime(item.opt("updatedAt"));
        if (updated != Long.MIN_VALUE) return updated;
        return parseTime(item.opt("createdAt"));
    }

    /**
     * Numbers are taken as epoch milliseconds. Strings are tried as an Instant (a 'Z' suffix) and
     * then as an OffsetDateTime (an offset such as +02:00). Anything else gives Long.MIN_VALUE,
     * which callers treat as an unknown time.
     */
    private static long parseTime(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            String s = (String) value;
            if (s.isEmpty()) return Long.MIN_VALUE;
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (Exception ignored) {
                try {
                    return OffsetDateTime.parse(s).toInstant().toEpochMilli();
                } catch (Exception ignoredToo) {
                    return Long.MIN_VALUE;
                }
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * optDouble gives NaN for a missing or non-numeric field, so such points fail here. Both
     * ranges include their ends.
     */
    private static boolean validLatLng(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isNaN(lng)
                && !Double.isInfinite(lat) && !Double.isInfinite(lng)
                && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /** Drops items without a usable id, normalizes name/category to strings,
     *  skips items not newer than a pruned tombstone with the same id, and
     *  drops invalid points. A tombstone older than TOMBSTONE_KEEP_MS that
     *  also predates the last sync is pruned and remembered by id and time. */
    private static JSONArray clean(Object value, boolean coords, Map<String, Long> pruned,
                                   long now, long lastSyncedAt) {
        JSONArray input = toArray(value);
        JSONArray out = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) continue;
            Object rawId = item.opt("id");
            // A numeric id 42 becomes "42", and an id of only spaces becomes empty, so the item is
            // dropped.
            String id = rawId == null || rawId == JSONObject.NULL ? "" : String.valueOf(rawId).trim();
            if (id.isEmpty()) continue;
            try {
                // Only non-string ids are rewritten. A padded string id keeps its stored form, but
                // the trimmed form is used for the pruned lookup.
                if (!(rawId instanceof String)) item.put("id", id);
                for (String key : new String[]{"name", "category"}) {
                    Object raw = item.opt(key);
                    // Missing or null names and categories stay as they are; other values such as
                    // numbers become their string form.
                    if (raw == null || raw == JSONObject.NULL || raw instanceof String) continue;
                    item.put(key, String.valueOf(raw));
                }
                long time = itemTime(item);
                boolean deleted = item.optBoolean("deleted", false);
                Long prunedAt = pruned.get(id);
                // With a prune at 1000, an item whose time is 1000 or unknown is skipped, while
                // 1001 counts as newer and continues, even when it is itself deleted.
                if (prunedAt != null) {
                    if (time == Long.MIN_VALUE || time <= prunedAt) continue;
                    // strictly newer than the pruned tombstone: a real re-add
                }
                if (deleted) {
                    // Example: a tombstone 100 days old is pruned if the last sync was 10 days
                    // ago. If the last sync was 120 days ago it is kept, since that sync may not
                    // have seen the deletion. A tombstone without a time is never stale.
                    boolean stale = time != Long.MIN_VALUE && now - time > TOMBSTONE_KEEP_MS;
                    boolean mergeSafe = lastSyncedAt == 0 || lastSyncedAt > time;
                    if (stale && mergeSafe) pruned.put(id, time);
                    else out.put(item);
                    continue;
                }
                // The point object is changed in place, so a string lat "12.5" is rewritten as the
                // number 12.5 in the caller's snapshot too.
                if (coords) {
                    JSONObject point = item.optJSONObject("point");
                    if (point == null) continue;
                    double lat = point.optDouble("lat");
                    double lng = point.optDouble("lng");
                    if (!validLatLng(lat, lng)) continue;
                    if (!(point.opt("lat") instanceof Number) || !(point.opt("lng") instanceof Number)) {
                        point.put("lat", lat);
                        point.put("lng", lng);
                    }
                } else {
                    // Invalid route points are removed. The array is replaced only when something
                    // was removed, because number conversions already happened in place on the
                    // shared point objects.
                    JSONArray points = item.optJSONArray("points");
                    if (points == null) continue;
                    JSONArray cleanPoints = new JSONArray();
                    boolean changed = false;
                    for (int p = 0; p < points.length(); p++) {
                        JSONObject point = points.optJSONObject(p);
                        double lat = point == null ? Double.NaN : point.optDouble("lat");
                        double lng = point == null ? Double.NaN : point.optDouble("lng");
                        if (!validLatLng(lat, lng)) {
                            changed = true;
                            continue;
                        }
                        if (!(point.opt("lat") instanceof Number) || !(point.opt("lng") instanceof Number)) {
                            point.put("lat", lat);
                            point.put("lng", lng);
                        }
                        cleanPoints.put(point);
                    }
                    // A route with no valid points left is dropped entirely.
                    if (cleanPoints.length() == 0) continue;
                    if (changed) item.put("points", cleanPoints);
                }
                out.put(item);
            } catch (JSONException ignored) {}
        }
        return out;
    }

    /**
     * Accepts an array or JSON array text; any other value, including null or broken text, gives
     * an empty array.
     */
    private static JSONArray toArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException ignored) {}
        }
        return new JSONArray();
    }

    /**
     * Keeps non-blank strings in first-seen order. The blank test trims, but the duplicate test
     * does not, so "A" and "A " are both kept.
     */
    private static JSONArray cleanCategories(Object value) {
        JSONArray input = toArray(value);
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < input.length(); i++) {
            Object category = input.opt(i);
            if (!(category instanceof String) || ((String) category).trim().isEmpty()) continue;
            if (seen.add((String) category)) out.put(category);
        }
        return out;
    }

    /**
     * A non-numeric stored value becomes Long.MIN_VALUE, which in clean skips only items without a
     * known time.
     */
    private Map<String, Long> readPruned() {
        Map<String, Long> out = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString(KEY_PRUNED_TOMBSTONES, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, json.optLong(key, Long.MIN_VALUE));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Above PRUNED_MAX the entries are sorted newest first and cut down. With 5003 entries, the
     * three oldest prune times are forgotten, so older copies of those ids pass clean again.
     */
    private static String prunedToJson(Map<String, Long> pruned) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(pruned.entrySet());
        if (entries.size() > PRUNED_MAX) {
            Collections.sort(entries, (a, b) -> Long.compare(b.getValue(), a.getValue()));
            entries = entries.subList(0, PRUNED_MAX);
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Long> entry : entries) {
            try {
                json.put(entry.getKey(), entry.getValue().longValue());
            } catch (JSONException ignored) {}
        }
        return json.toString();
    }
}
