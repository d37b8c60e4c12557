/*
 * Stand-in for the Nominatim place-search service the app calls (searchPlaces, reverseGeocode).
 * A small local HTTP server on 127.0.0.1 that searches place names in a small data file
 * (stubs/server/places.tsv) and reverse-geocodes to the nearest place in it, answering in the
 * jsonv2 shapes the app parses. Point the app at it with the system property
 * jaltenix.geocoder.base (see README).
 */
package com.jaltenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike Nominatim, a search here is only a case-insensitive substring match against the name,
 * road, suburb and city read from the data file. Its answers carry only name, display_name, lat
 * and lon, plus address on reverse, and none of the further jsonv2 fields Nominatim returns, such
 * as place_id or osm_type.
 */
public final class PlaceSearchServer implements AutoCloseable {
    private static final class Place {
        final String name, road, suburb, city; final double lat, lng;
        Place(String[] f) {
            name = f[0]; lat = Double.parseDouble(f[1]); lng = Double.parseDouble(f[2]); road = f[3]; suburb = f[4]; city = f[5];
        }
        String display() { return String.join(", ", name, road, suburb, city); }
    }

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();

    public PlaceSearchServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            places.add(new Place(line.split("\t")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public PlaceSearchServer(int port) throws IOException { this(port, Path.of("stubs/server/places.tsv")); }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        try {
            switch (ex.getRequestURI().getPath()) {
                // Nominatim caps limit at 40, while this stub uses any limit it is given.
                case "/search": body = search(q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("limit", "10"))).toString(); break;
                case "/reverse": body = reverse(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))).toString(); break;
                default: status = 404; body = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 400; body = "{\"error\":\"bad request\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    /** Places whose name or address contains every word of the query, in file order. */
    private JSONArray search(String text, int limit) throws Exception {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray out = new JSONArray();
        for (Place p : places) {
            String hay = p.display().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) { all = false; break; }
            if (!all || text.isBlank()) continue;
            out.put(new JSONObject().put("name", p.name).put("display_name", p.display())
                    .put("lat", String.valueOf(p.lat)).put("lon", String.valueOf(p.lng)));
            if (out.length() >= limit) break;
        }
        return out;
    }

    /** The nearest place, as a jsonv2 reverse answer. */
    private JSONObject reverse(double lat, double lng) throws Exception {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            // The nearest place is picked however far away it is, unlike Nominatim, which answers
            // "Unable to geocode" when nothing lies near the point.
            double dy = p.lat - lat, dx = (p.lng - lng) * Math.cos(Math.toRadians(lat));
            double d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best == null) return new JSONObject().put("error", "Unable to geocode");
        return new JSONObject().put("name", best.name).put("display_name", best.display())
                .put("lat", String.valueOf(best.lat)).put("lon", String.valueOf(best.lng))
                .put("address", new JSONObject().put("road", best.road).put("suburb", best.suburb).put("city", best.city));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
