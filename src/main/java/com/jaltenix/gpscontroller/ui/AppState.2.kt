/*
 * Looks up places and addresses through the public Nominatim service and reads coordinates out of
 * free text. searchPlaces and reverseGeocode call getJson on the IO dispatcher and turn any
 * network or JSON failure into an empty list or null. distanceMeters gives the great-circle
 * distance between two points. parseCoordinate pulls a (latitude, longitude) pair from pasted text
 * and swaps the order when only the swapped order fits the valid ranges.
 */
package com.jaltenix.gpscontroller.ui

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ---- web: Nominatim (OSM), key'siz ----

private const val UA = "Geo-Helper/1.0 (+https://geo-helper.example)"

/**
 * Sends a fixed user agent and language preference, and waits at most 6 s to connect and 8 s to
 * read. An HTTP error status makes inputStream throw, and the callers catch that.
 */
private fun getJson(url: String): String {
    val c = URL(url).openConnection() as HttpURLConnection
    c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept-Language", "zh-TW,zh,en")
    c.connectTimeout = 6000; c.readTimeout = 8000
    return c.inputStream.bufferedReader().use { it.readText() }
}

suspend fun searchPlaces(q: String): List<SearchHit> = withContext(Dispatchers.IO) {
    runCatching {
        val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&limit=6&q=" +
            URLEncoder.encode(q, "UTF-8")
        val arr = JSONArray(getJson(url))
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val label = o.optString("display_name")
                val name = o.optString("name").ifBlank { label.substringBefore(",") }
                add(SearchHit(name, label, o.optString("lat").toDouble(), o.optString("lon").toDouble()))
            }
        }
    }.getOrDefault(emptyList())
}

suspend fun reverseGeocode(lat: Double, lng: Double): Pair<String, String>? = withContext(Dispatchers.IO) {
    runCatching {
        val o = JSONObject(getJson(reverseGeocodeUrl(lat, lng)))
        val a = o.optJSONObject("address") ?: JSONObject()
        // The main label falls back from name, to road, to the first comma-separated part of
        // display_name.
        val main = o.optString("name").ifBlank { a.optString("road").ifBlank { o.optString("display_name").substringBefore(",") } }
        val sub = listOf("suburb", "city_district", "town", "city", "county")
            .map { a.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        main to sub
    }.getOrNull()
}

/**
 * Coordinates are rounded to three decimals with Locale.US so the separator is a dot: 25.03396
 * becomes 25.034.
 */
fun reverseGeocodeUrl(lat: Double, lng: Double): String =
    "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=17&lat=" +
        "%.3f&lon=%.3f".format(Locale.US, lat, lng)

/** İki nokta arasındaki Haversine mesafesi (metre). */
fun distanceMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    // With R in metres, one degree of latitude along a meridian comes to about 111195 m.
    val R = 6371000.0
    val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
    val h = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) * Math.sin(dLng / 2).let { it * it }
    return R * 2 * atan2(sqrt(h), sqrt(1 - h))
}

private val COORD_PAIR = Regex("""(-?\d{1,3}(?:\.\d+)?)[^\d-]+(-?\d{1,3}(?:\.\d+)?)""")
/**
 * Group 1 captures the fraction digits, and its length is the number of decimal places.
 */
private val NUMBER_TOKEN = Regex("""-?\d+(?:\.(\d+))?""")

private fun isLat(v: Double) = v in -90.0..90.0
private fun isLng(v: Double) = v in -180.0..180.0

// (enlem, boylam) sırasına çevirir; sıra ters verilmişse çiftin yerini değiştirir
private fun toPoint(first: Double?, second: Double?): Pair<Double, Double>? =
    when {
        first == null || second == null -> null
        // (121.5, 25.0) fails here because 121.5 is not a latitude, so the next branch swaps it.
        // When both orders fit, the given order is kept.
        isLat(first) && isLng(second) -> first to second
        isLng(first) && isLat(second) -> second to first
        else -> null
    }

fun parseCoordinate(text: String): Pair<Double, Double>? {
    data class Num(val v: Double?, val dec: Int)
    val nums = NUMBER_TOKEN.findAll(text).map { Num(it.value.toDoubleOrNull(), it.groups[1]?.value?.length ?: 0) }.toList()
    // önce en az 3 ondalık basamaklı sayılar, sonra en az 1 ondalıklı sayılar denenir
    for (minDec in listOf(3, 1)) {
        // For "Pier 39, 37.8087, -122.4098", the 3-decimal pass drops 39 and pairs only
        // neighbouring tokens, giving (37.8087, -122.4098).
        val v = nums.filter { it.dec >= minDec }
        for (i in 0 until v.size - 1) {
            val r = toPoint(v[i].v, v[i + 1].v)
            if (r != null) return r
        }
    }
    // Reached only when no decimal pair fits, as with integer-only text such as "25 121".
    val r = COORD_PAIR.find(text) ?: return null
    return toPoint(r.groupValues[1].toDoubleOrNull(), r.groupValues[2].toDoubleOrNull())
}
