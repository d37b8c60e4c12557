/*
 * Turns a GPX document into a bounded list of latitude/longitude pairs, and turns a point list
 * back into GPX text. On import, read gets the display name and declared size, wraps the stream in
 * LimitedInput, and hands it to parse. parse streams SAX events into three PointSink buffers,
 * picks the first source with at least two points, and passes it through simplify. simplify chains
 * thin, an iterative Ramer-Douglas-Peucker pass built on perpendicularMeters, and a final thin.
 * pendingImport is the only mutable state the object holds, and importFinished clears it only for
 * a matching URI.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import kotlin.math.cos
import kotlin.math.hypot
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * GPX import and export: this object parses imported files, simplifies routes to stay within
 * memory/time budgets, and writes export text.
 *
 * Robustness notes:
 * - Uses SAX: never builds a DOM tree.
 * - Input is size-checked (OpenableColumns.SIZE, capped at [MAX_FILE_BYTES]) before reading, and the
 *   bytes actually read are capped too.
 * - Streaming pipeline: points flow through a [PointSink] that keeps at most [MAX_COLLECT_POINTS]
 *   (stride-decimated), then [simplify] keeps <= [MAX_POINTS], bounding memory on arbitrarily large files.
 * - DOCTYPE is disallowed where the parser supports it and external entities resolve to empty input,
 *   defending against XXE and entity-expansion bombs.
 */
object Gpx {
    /** Maximum number of points kept for playback after importing. */
    const val MAX_POINTS = 2000

    /** Imported file-size cap (bytes). */
    const val MAX_FILE_BYTES = 50L * 1024 * 1024

    /** Route-name length cap (characters). */
    const val MAX_NAME_CHARS = 60

    /** Number of points a [PointSink] holds before it halves them. */
    private const val MAX_COLLECT_POINTS = 40000

    /** Maximum number of points fed into simplification; longer lists are evenly thinned first. */
    private const val MAX_RAW_POINTS = 20000

    /** Simplification threshold (meters): Ramer-Douglas-Peucker perpendicular distance, removes dense straight-line points while preserving turns. */
    private const val SIMPLIFY_METERS = 3.0

    /** A route to import (name taken from the GPX <name>, otherwise the filename; raw point count is the number of points before simplification). */
    data class Track(val name: String, val points: List<Pair<Double, Double>>, val rawCount: Int)

    /**
     * Carries a message meant to be shown to the user; parse turns every failure it detects into
     * this type.
     */
    class GpxException(msg: String) : Exception(msg)

    /**
     * Shared message text for both the declared-size check in read and the byte cap hit during
     * parsing.
     */
    private const val TOO_BIG = "檔案太大（上限 50 MB），請先用其他工具縮小或分段"
    /**
     * Private marker thrown from LimitedInput. Being an IOException lets it pass through stream
     * and parser code, and parse recognises it by type so it reports the size limit instead of a
     * format error.
     */
    private class TooLarge : IOException(TOO_BIG)

    /** A URI waiting to be imported; cleared by [importFinished]. */
    @Volatile var pendingImport: Uri? = null

    /** Clears [pendingImport] if it still refers to [uri]. */
    fun importFinished(uri: Uri) {
        // Compare-and-clear: if a different URI has been queued since, it is left in place.
        if (pendingImport == uri) pendingImport = null
    }

    /** Reads + parses the GPX at [uri], using the user-visible file name (without extension) as the fallback route name, or "匯入的路線" when there is none. Checks the declared size first, then caps what is actually read: the declared size can lie. */
    fun read(context: Context, uri: Uri): Track {
        // Stays -1 when the provider reports no size, the column is null, or getLong fails. The
        // size check below is then skipped and only LimitedInput caps the read.
        var declared = -1L
        // Any failure of the metadata query yields null, which only drops to the fallback name and
        // never aborts the import.
        val raw = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val ds = c.getColumnIndex(OpenableColumns.SIZE)
                if (ds >= 0 && !c.isNull(ds)) declared = runCatching { c.getLong(ds) }.getOrDefault(-1L)
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { c.getString(it) }
            }
        }.getOrNull()
        // Example: a display name "Morning Ride.gpx" becomes "Morning Ride". A name with no dot is
        // kept whole, and a name that cleans to empty falls back to the default label.
        val fileName = raw?.substringBeforeLast('.')?.let { cleanName(it) }?.takeIf { it.isNotEmpty() } ?: "匯入的路線"
        // Rejects the file without opening the stream when the provider itself reports more than
        // 50 MB.
        if (declared > MAX_FILE_BYTES) throw GpxException(TOO_BIG)
        val ins = context.contentResolver.openInputStream(uri) ?: throw GpxException("打不開這個檔案")
        // use closes the wrapper, and through FilterInputStream the provider stream, even when
        // parse throws.
        return LimitedInput(ins, MAX_FILE_BYTES).use { Gpx.parse(it, fileName) }
    }

    /** FilterInputStream that throws once more than [limit] bytes have been read. Caps actual reads because the provider's declared OpenableColumns.SIZE cannot be trusted for memory safety. */
    private class LimitedInput(input: InputStream, private val limit: Long) : FilterInputStream(input) {
        /**
         * Running total of bytes returned or skipped by the wrapped stream.
         */
        private var n = 0L
        /**
         * Ignores the -1 end-of-stream value and zero-length reads. The throw replaces the return
         * of the read that crosses the limit, so that chunk is never handed to the parser.
         */
        private fun add(c: Long) { if (c <= 0) return; n += c; if (n > limit) throw TooLarge() }
        override fun read(): Int { val r = super.read(); if (r >= 0) add(1); return r }
        /**
         * FilterInputStream's single-array read delegates to this overload, so block reads by the
         * parser are counted here as well.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int { val r = super.read(b, off, len); add(r.toLong()); return r }
        /**
         * Skipped bytes count toward the limit too.
         */
        override fun skip(nn: Long): Long { val s = super.skip(nn); add(s); return s }
    }

    /**
     * Collects points from SAX in a streaming manner (memory bounded by [cap]): once [cap] points are
     * held, keeps every other one and doubles the stride at which new points are taken, so a file of
     * any size only ever holds about [cap] points; [simplify] then reduces that to <= [MAX_POINTS].
     */
    private class PointSink(private val cap: Int = MAX_COLLECT_POINTS) {
        /**
         * Replaced rather than trimmed at each halving, hence a var.
         */
        private var pts = ArrayList<Pair<Double, Double>>()
        /**
         * Received points per kept point; it doubles at each halving, so after k halvings only
         * every 2^k-th received point is taken.
         */
        private var stride = 1
        var count = 0
            private set
        private var last: Pair<Double, Double>? = null
        fun add(p: Pair<Double, Double>) {
            // Tests the total received count, not the kept count, so kept points stay evenly
            // spaced in input order. Example with cap 4: points 0..3 are kept, halving leaves 0
            // and 2 with stride 2, then 4 and 6 are taken, and the next halving leaves 0 and 4
            // with stride 4.
            if (count % stride == 0) {
                pts.add(p)
                // Halving as soon as the cap is reached keeps the list below cap after every call.
                if (pts.size >= cap) {
                    val half = ArrayList<Pair<Double, Double>>(cap / 2 + 1)
                    var i = 0
                    while (i < pts.size) { half.add(pts[i]); i += 2 }
                    pts = half
                    stride *= 2
                }
            }
            // count is the raw total seen; it becomes Track.rawCount and decides which source
            // parse chooses.
            count++
            last = p
        }
        /** Kept points; the last point received is appended if it was skipped, to preserve the final position. */
        fun points(): List<Pair<Double, Double>> = last?.let { l -> if (pts.lastOrNull() === l) pts else pts + l } ?: pts
    }

    /** Parsing: prefers trkpt; if fewer than 2 valid track points exist, falls back to rtept, then wpt points. Skips invalid/out-of-range coordinates (lat -90..90, lon -180..180). Throws GpxException if no valid route exists (malformed/<2 points/>50 MB are all GpxException with a user-facing message, so callers only need to catch GpxException).*/
    @Throws(GpxException::class)
    fun parse(input: InputStream, fallbackName: String): Track {
        // One sink per element kind, all filled in parallel, because the source used is only
        // chosen after the whole document has been read.
        val trk = PointSink()
        val rte = PointSink()
        val wpt = PointSink()
        // Only a <name> outside wpt/rtept/trkpt counts as the route name.
        // Depth counts currently open wpt/rtept/trkpt elements.
        var depth = 0
        // True only between the start and end of a qualifying <name>; characters outside that
        // window are ignored.
        var takingName = false
        val nameBuf = StringBuilder()
        // Set at most once, from the first top-level <name> whose cleaned text is non-empty.
        var xmlName: String? = null
        val h = object : DefaultHandler() {
            // Every external entity or DTD the parser asks for is replaced by an empty document,
            // so nothing outside the input stream is fetched.
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))
            override fun startElement(uri: String?, ln: String?, qn: String?, a: Attributes) {
                // Fall back to the qualified name when the local name is empty, and compare without a
                // namespace prefix.
                when ((ln?.takeIf { it.isNotEmpty() } ?: qn ?: "").substringAfter(':')) {
                    "wpt", "rtept", "trkpt" -> {
                        // Incremented even when the coordinates are rejected, so a <name> inside a
                        // skipped point is still excluded.
                        depth++
                        val s = (ln?.takeIf { it.isNotEmpty() } ?: qn ?: "").substringAfter(':')
                        // Missing attributes or non-numeric text give null and the point is
                        // dropped. The text "NaN" parses to NaN, which fails the range checks
                        // below.
                        val lat = a.getValue("lat")?.toDoubleOrNull()
                        val lon = a.getValue("lon")?.toDoubleOrNull()
                        // Skip unparsable, NaN, infinite or out-of-range coordinates.
                        if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                            (if (s == "trkpt") trk else if (s == "rtept") rte else wpt).add(lat to lon)
                        }
                    }
                    "name" -> if (depth == 0 && xmlName == null) {
                        takingName = true
                        nameBuf.setLength(0)
                    }
                }
            }
            override fun characters(ch: CharArray, start: Int, length: Int) {
                // Name text can arrive across several callbacks. The buffer stops at 240
                // characters, and cleanName later shortens it to MAX_NAME_CHARS.
                if (takingName && nameBuf.length < 240) nameBuf.append(ch, start, minOf(length, 240 - nameBuf.length))
            }
            override fun endElement(uri: String?, ln: String?, qn: String?) {
                when ((ln?.takeIf { it.isNotEmpty() } ?: qn ?: "").substringAfter(':')) {
                    "wpt", "rtept", "trkpt" -> depth--
                    "name" -> if (takingName) {
                        takingName = false
                        // Leaves xmlName null when the text is blank, so a later top-level <name>
                        // may still be used.
                        cleanName(nameBuf.toString()).takeIf { it.isNotEmpty() }?.let { xmlName = it }
                    }
                }
            }
        }
        try {
            val f = SAXParserFactory.newInstance()
            // Makes the handler receive local names. The when blocks still strip a prefix when
            // only a qualified name is given.
            f.isNamespaceAware = true
            // Disable DOCTYPE entirely (defends against XXE / entity expansion). Some lightweight parsers may not support it; catch and ignore.
            runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            // The caller wraps the input stream in LimitedInput, limiting the byte count to MAX_FILE_BYTES; exceeding it throws TooLarge => GpxException("file too large...").
            f.newSAXParser().parse(input, h)
        } catch (e: Exception) {
            // Look through causes and SAXException#getException() for TooLarge, so an oversized file is not reported as a generic "invalid GPX".
            var c: Throwable? = e
            var i = 0
            // At most six links are followed, which bounds the walk even for a cyclic cause chain.
            while (i < 6) {
                if (c is TooLarge) throw GpxException(TOO_BIG)
                // Prefers the standard cause, then SAXException.getException for wrapped
                // exceptions not set as cause; break ends the walk when neither exists.
                c = c?.cause ?: (c as? SAXException)?.exception ?: break
                i++
            }
            // Every other parser or I/O failure, including truncated or non-XML input, ends here
            // with one generic message.
            throw GpxException("這不是有效的 GPX 檔")
        }
        // Track points win when at least two valid ones exist; otherwise route points are used,
        // then waypoints, even if the waypoint sink also holds fewer than two.
        val sink = if (trk.count >= 2) trk else if (rte.count >= 2) rte else wpt
        // Example: a file with one trkpt, one rtept and no wpt ends here, because the wpt sink
        // chosen last has count 0.
        if (sink.count < 2) throw GpxException("檔案裡找不到路線（至少要 2 個點）")
        // rawCount is the full number of valid points of the chosen kind, which can far exceed the
        // returned list after sink decimation and simplify.
        return Track(xmlName ?: fallbackName, simplify(sink.points()), sink.count)
    }

    /** Strips control characters/newlines/excess whitespace and caps the length; applied to names from both the provider and the GPX <name>. */
    private fun cleanName(s: String): String =
        s.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim().take(MAX_NAME_CHARS).trim()

    /** Returns [r] unchanged if it has at most [MAX_POINTS] points, otherwise a copy with simplified points. */
    fun forPlayback(r: SavedRoute): SavedRoute {
        // Routes already within the cap come back as the same instance, with no copy.
        if (r.points.size <= MAX_POINTS) return r
        return r.copy(points = simplify(r.points))
    }

    /** Evenly samples [pts] down to at most [max] points, always keeping the last one. */
    private fun thin(pts: List<Pair<Double, Double>>, max: Int): List<Pair<Double, Double>> {
        if (pts.size <= max) return pts
        // Example: 5 points with max 3 give step 2.0, picking indices 0 and 2, and then the last
        // point (index 4) is appended. Requires max of at least 2; both callers pass large
        // constants.
        val step = (pts.size - 1).toDouble() / (max - 1)
        // Truncating i * step never reaches the last index, so appending pts.last() adds no
        // duplicate.
        val out = (0 until max - 1).map { pts[(it * step).toInt()] }
        return out + pts.last()
    }

    /**
     * Route simplification: long lists are evenly thinned down to <= [MAX_RAW_POINTS] to save memory,
     * then [SIMPLIFY_METERS] Ramer-Douglas-Peucker simplification drops the dense, nearly collinear
     * points, and finally the remainder is downsampled to <= [MAX_POINTS] while always preserving the
     * endpoints. Distances are computed by projecting longitude onto meters using cos(latitude).
     */
    fun simplify(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        val p = thin(points, MAX_RAW_POINTS)
        // With two or fewer points there is nothing between the endpoints to test.
        if (p.size <= 2) return p
        val keep = BooleanArray(p.size)
        // Endpoints are always kept; other indices start false and become true only when a segment
        // split selects them.
        keep[0] = true; keep[p.size - 1] = true
        // Iterative Ramer-Douglas-Peucker (stack) to avoid StackOverflowError on long initially straight segments.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.add(0 to p.size - 1)
        while (stack.isNotEmpty()) {
            // Each entry is an index pair whose endpoints are already kept. Segments are
            // independent, so the order of processing does not change the result.
            val (a, b) = stack.removeLast()
            var maxD = 0.0; var idx = -1
            for (i in a + 1 until b) {
                val d = perpendicularMeters(p[i], p[a], p[b])
                // Strict greater-than keeps the first of several equally distant points.
                if (d > maxD) { maxD = d; idx = i }
            }
            // A segment whose farthest point is within 3 m is dropped whole. Otherwise it splits
            // at that point and both halves are queued.
            if (idx >= 0 && maxD > SIMPLIFY_METERS) {
                keep[idx] = true
                stack.add(a to idx); stack.add(idx to b)
            }
        }
        // Filtering by index keeps the survivors in route order before the final thinning to
        // MAX_POINTS.
        return thin(p.filterIndexed { i, _ -> keep[i] }, MAX_POINTS)
    }

    /** Perpendicular distance (meters) from p to line segment a-b. */
    private fun perpendicularMeters(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        // Example: with a at latitude 60°, one degree of longitude counts as about 55,660 m, while
        // latitude always uses 111,320 m per degree. The scale is taken from a alone.
        val mPerLon = 111_320.0 * cos(Math.toRadians(a.first))
        fun xy(q: Pair<Double, Double>, o: Pair<Double, Double>) =
            ((q.second - o.second) * mPerLon) to ((q.first - o.first) * 111_320.0)
        val ap = xy(p, a); val ab = xy(b, a)
        val abLen2 = ab.first * ab.first + ab.second * ab.second
        // Identical endpoints give a zero-length segment, so the distance from p to a is returned
        // instead of dividing by zero.
        if (abLen2 == 0.0) return hypot(ap.first, ap.second)
        // t is the projection of p onto a-b as a fraction of its length, clamped so that points
        // beyond either end are measured to the nearest endpoint.
        val t = ((ap.first * ab.first + ap.second * ab.second) / abLen2).coerceIn(0.0, 1.0)
        return hypot(ap.first - t * ab.first, ap.second - t * ab.second)
    }

    /** Export text. */
    fun write(name: String, points: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"Jaltenix\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("  <trk><name>").append(escapeXml(name)).append("</name><trkseg>\n")
        // Locale.US keeps a dot as the decimal separator whatever the device locale. Seven
        // decimals resolve to about a centimetre.
        for ((lat, lon) in points) sb.append("    <trkpt lat=\"").append(String.format(Locale.US, "%.7f", lat))
            .append("\" lon=\"").append(String.format(Locale.US, "%.7f", lon)).append("\"/>\n")
        sb.append("  </trkseg></trk>\n</gpx>\n")
        return sb.toString()
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped twice.
     */
    private fun escapeXml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
