/*
 * Edits a JSON snapshot of saved places and routes held by CompanionStore and merges an incoming
 * snapshot into it. Each public call reads the whole snapshot, changes it in memory and writes it
 * back through writeLocal, so a call sees only what earlier calls have already written. Item edits
 * go through update, which stamps updatedAt, and merge later uses that stamp to pick the newer
 * copy of each id.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import com.jaltenix.gpscontroller.CompanionStore
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Phone-side editing of the place/route library. Every mutation bumps the
 * item's `updatedAt` and saves the whole object locally, so the merge keeps the
 * newest version per id (and propagates deletions) instead of adding a copy.
 */
object Library {
    /**
     * Each kind names its item array and its category-name array in the snapshot.
     */
    enum class Kind(val key: String, val catKey: String) {
        PLACE("coords", "coordCategories"),
        ROUTE("routes", "routeCategories"),
    }
    const val SPECIAL = "⭐ 特殊地點"

    private fun store(c: Context) = CompanionStore(c)
    /**
     * ISO-8601 UTC text, which merge reads back as a time.
     */
    private fun now(): String = Instant.now().toString()

    /** Read the snapshot, let [block] edit it, write it back. */
    private fun edit(c: Context, block: (JSONObject) -> Unit) {
        val snap = store(c).readSnapshot()!!
        block(snap)
        store(c).writeLocal(snap)
    }

    /** Mutate one item (by id) in the snapshot, stamp updatedAt, save locally. */
    fun update(c: Context, kind: Kind, id: String, change: (JSONObject) -> Unit) {
        // Throws if no snapshot is stored.
        val snap = store(c).readSnapshot()!!
        val arr = snap.optJSONArray(kind.key)
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Every entry sharing the id is changed, and the snapshot is written even when
                // nothing matched.
                if (o.optString("id") == id) {
                    change(o)
                    // This is stamped after change runs, so a change block cannot keep an older
                    // updatedAt.
                    o.put("updatedAt", now())
                }
            }
        }
        store(c).writeLocal(snap)
    }

    fun rename(c: Context, kind: Kind, id: String, name: String) =
        update(c, kind, id) { it.put("name", name) }

    fun setCategory(c: Context, kind: Kind, id: String, category: String) {
        // Registering the name first keeps it in the category list; a blank category clears the
        // field without adding an empty name.
        if (category.isNotBlank()) addCategory(c, kind, category)
        update(c, kind, id) { it.put("category", category) }
    }

    fun setFavorite(c: Context, kind: Kind, id: String, fav: Boolean) =
        update(c, kind, id) { it.put("isFavorite", fav) }

    /**
     * This leaves a tombstone instead of removing the entry, so merge can carry the deletion
     * across and it beats older live copies.
     */
    fun delete(c: Context, kind: Kind, id: String) =
        update(c, kind, id) { it.put("deleted", true) }

    /** Replace a route's point sequence, bump updatedAt. */
    fun setPoints(c: Context, id: String, points: List<Pair<Double, Double>>) =
        update(c, Kind.ROUTE, id) { o ->
            val arr = JSONArray()
            // Each pair becomes a lat/lng object, and the old points array is replaced rather than
            // appended to.
            points.forEach { (lat, lng) -> arr.put(JSONObject().put("lat", lat).put("lng", lng)) }
            o.put("points", arr)
        }

    fun categories(c: Context, kind: Kind): List<String> {
        val snap = store(c).readSnapshot()
        // Declared names come first, then categories of live items, all trimmed and deduplicated;
        // e.g. ["Food"] plus items in " Food" and "Park" gives ["Food","Park"].
        val fromCats = snap.optJSONArray(kind.catKey).strings()
        val arr = snap.optJSONArray(kind.key)
        val inUse = (0 until (arr?.length() ?: 0)).mapNotNull {
            val o = snap.optJSONArray(kind.key)!!.optJSONObject(it) ?: return@mapNotNull null
            if (o.optBoolean("deleted")) null else o.optString("category")
        }
        return (fromCats + inUse).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun addCategory(c: Context, kind: Kind, name: String) {
        val snap = store(c).readSnapshot()!!
        val cats = snap.optJSONArray(kind.catKey).strings()
        val n = name.trim()
        // Only the trimmed name is added, and the snapshot is written even when the name was
        // already present.
        if (n !in cats) snap.put(kind.catKey, JSONArray(cats + n))
        store(c).writeLocal(snap)
    }

    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        // Blank entries are dropped, so a missing array yields an empty list.
        return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * The time of updatedAt, else of createdAt; with neither, Long.MIN_VALUE loses to any stamped
     * copy. Compared as times, "…:05Z" is older than "…:05.300Z", as text it would not be.
     */
    private fun JSONObject.ts() = CompanionStore.itemTime(this)

    /** Per-id newest-wins merge of incoming into local (keeps tombstones). */
    @Throws(JSONException::class)
    fun merge(c: Context, incoming: JSONObject): MergeResult {
        var added = 0
        val snap = store(c).readSnapshot()!!

        // Counts ids that were not present locally into [added].
        fun mergeArr(localA: JSONArray?, incomingA: JSONArray?, coordsCleanup: Boolean): JSONArray {
            // Keys keep the order they were first seen in, so local ids keep their positions and
            // new incoming ids are appended.
            val byId = LinkedHashMap<String, JSONObject>()
            val localIds = HashSet<String>()
            for (arr in arrayOf(localA, incomingA)) {
                if (arr == null) continue
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    val id = it.optString("id")
                    // Entries without an id are dropped from the merged array.
                    if (id.isEmpty()) continue
                    if (arr == localA) localIds.add(id)
                    val cur = byId[id]
                    // The strict comparison means a tie keeps the local copy.
                    if (cur == null || it.ts() > cur.ts()) byId[id] = it
                }
            }
            // Tombstones count too, so an incoming deletion of an unknown id still raises added.
            for (id in byId.keys) if (id !in localIds) added++
            if (!coordsCleanup) return JSONArray(byId.values.toList())
            val out = JSONArray()
            val seen = HashSet<String>()
            // Among live duplicates the oldest createdAt is kept; e.g. two "Cafe" places in "food"
            // at lat 25.0330001 and 25.0330004, lng 121.5, share the key
            // "cafe|food|25.03300|121.50000", and only the earlier one survives.
            byId.values.filter { !it.optBoolean("deleted") }.sortedBy { it.optString("createdAt") }.forEach { it ->
                val p = it.optJSONObject("point")
                val key = it.optString("name").trim().lowercase() + "|" +
                    it.optString("category").trim().lowercase() + "|" +
                    String.format("%.5f|%.5f", p?.optDouble("lat") ?: 0.0, p?.optDouble("lng") ?: 0.0)
                if (seen.add(key)) out.put(it)
            }
            // Tombstones are appended after live places without deduplication, so deletions still
            // propagate.
            for (tomb in byId.values.filter { it.optBoolean("deleted") }) out.put(tomb)
            return out
        }

        val coordsOut = mergeArr(snap.optJSONArray("coords"), incoming.optJSONArray("coords"), true)
        val routesOut = mergeArr(snap.optJSONArray("routes"), incoming.optJSONArray("routes"), false)
        snap.put("coords", coordsOut)
        snap.put("routes", routesOut)
        for (k in listOf("coordCategories", "routeCategories")) {
            // Local names come first, then new incoming ones, with blanks dropped.
            val merged = (snap.optJSONArray(k).strings() + incoming.optJSONArray(k).strings()).distinct()
            snap.put(k, JSONArray(merged))
        }
        // Counts only the non-deleted entries in the merged arrays.
        val result = MergeResult(alive(coordsOut), alive(routesOut), added)
        store(c).writeLocal(snap)
        return result
    }

    private fun alive(arr: JSONArray) =
        (0 until arr.length()).count { val o = arr.optJSONObject(it); o != null && !o.optBoolean("deleted") }

    data class MergeResult(val places: Int, val routes: Int, val added: Int)
}
