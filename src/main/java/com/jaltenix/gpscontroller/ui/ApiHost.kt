/*
 * Routes HTTP calls over two API bases, ordered by a cached health check of the primary. request
 * gets the order from primaryHealthy, tries connect on each base in turn, and runs the caller's
 * exchange on the first base that connects. Probe results and request failures both write probeOk
 * and probeUntil under probeLock. So a primary that failed stays demoted until the TTL runs out.
 */
package com.jaltenix.gpscontroller.ui

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Picks the API base per request: the primary base first while its cached health probe
 * says it is up, otherwise the fallback first. The probe result is cached for [PROBE_TTL_MS].
 */
object ApiHost {
    /** The system property jaltenix.api.base, when set, replaces both bases (a local server). */
    private val BASES get() = System.getProperty("jaltenix.api.base")?.let { listOf(it) }
        ?: listOf("https://api.gpscontroller.example", "https://backup.gpscontroller.example")
    /**
     * 600,000 ms is ten minutes: the time a probe result or failure mark is trusted before the
     * next probe.
     */
    private const val PROBE_TTL_MS = 600_000L
    private const val PROBE_TIMEOUT_MS = 4_000

    private val probeLock = Any()
    @Volatile private var probeOk = true
    @Volatile private var probeUntil = 0L

    private fun primaryHealthy(): Boolean {
        synchronized(probeLock) {
            // The lock is held during the network probe, so concurrent callers wait for one probe
            // instead of each probing.
            if (SystemClock.elapsedRealtime() < probeUntil) return probeOk
            val ok = try {
                var result = false
                val conn = URL(BASES.first() + "/api/health").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = PROBE_TIMEOUT_MS
                    conn.readTimeout = PROBE_TIMEOUT_MS
                    // Redirects are not followed, so a 3xx from the health endpoint counts as
                    // unhealthy.
                    conn.instanceFollowRedirects = false
                    conn.setRequestProperty("User-Agent", "GpsController-Android")
                    val c = conn.responseCode
                    result = c in 200..299
                } finally {
                    conn.disconnect()
                }
                result
            } catch (_: IOException) {
                false
            }
            probeOk = ok
            probeUntil = SystemClock.elapsedRealtime() + PROBE_TTL_MS
            return ok
        }
    }

    /**
     * Performs [exchange] against the chosen base. A connect failure moves on to the next base;
     * a failure inside [exchange] is rethrown. Either failure on the primary marks it unhealthy
     * for [PROBE_TTL_MS].
     */
    fun <T> request(
        path: String,
        configure: HttpURLConnection.() -> Unit,
        exchange: HttpURLConnection.() -> T
    ): T {
        // An unhealthy primary is moved to the end, not dropped, so [primary, backup] becomes
        // [backup, primary].
        val order = if (primaryHealthy()) BASES else BASES.drop(1) + BASES.first()
        var lastError: IOException? = null
        for (base in order) {
            val conn = URL(base + path).openConnection() as HttpURLConnection
            try {
                configure(conn)
                try {
                    conn.connect()
                } catch (e: IOException) {
                    if (base == BASES.first()) synchronized(probeLock) {
                        probeOk = false; probeUntil = SystemClock.elapsedRealtime() + PROBE_TTL_MS
                    }
                    lastError = e
                    // A connect failure falls through to the next base, and lastError keeps only
                    // the latest one.
                    continue
                }
                // Once a base connects, the result or error of exchange ends the loop and no other
                // base is tried.
                return try {
                    exchange(conn)
                } catch (e: IOException) {
                    if (base == BASES.first()) synchronized(probeLock) {
                        probeOk = false; probeUntil = SystemClock.elapsedRealtime() + PROBE_TTL_MS
                    }
                    throw e
                }
            } finally {
                conn.disconnect()
            }
        }
        // Reached only when no base connected.
        throw lastError ?: IOException("no API base")
    }
}
