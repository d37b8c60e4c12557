package com.jaltenix.gpscontroller

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionStoreTest {
    private val store = CompanionStore(ApplicationProvider.getApplicationContext())

    private fun coord(id: Any?, lat: Any, lng: Any, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("id", id).put("name", "n").put("point", JSONObject().put("lat", lat).put("lng", lng)).apply(extra)

    private fun ids(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }

    @Test fun replaceThenReadRoundTripsAndRecordsTheSync() {
        val route = JSONObject().put("id", "r1").put("name", "loop")
            .put("points", JSONArray().put(JSONObject().put("lat", 25.0).put("lng", 121.5)))
        store.replaceSnapshot(JSONObject().put("coords", JSONArray().put(coord("c1", 25.03, 121.56)))
            .put("routes", JSONArray().put(route)).put("coordCategories", JSONArray().put("food")), "desk")
        val snap = store.readSnapshot()
        assertEquals(listOf("c1"), ids(snap.getJSONArray("coords")))
        assertEquals(listOf("r1"), ids(snap.getJSONArray("routes")))
        assertEquals("food", snap.getJSONArray("coordCategories").getString(0))
        assertEquals("desk", snap.getString("lastSyncHost"))
        assertTrue(snap.getLong("lastSyncedAt") > 0)
    }

    @Test fun cleaningDropsBadIdsAndPointsAndNormalisesNamesAndNumbers() {
        val routePoints = JSONArray().put(JSONObject().put("lat", 95.0).put("lng", 1.0))
            .put(JSONObject().put("lat", "25.5").put("lng", "121.5"))
        store.writeLocal(JSONObject()
            .put("coords", JSONArray().put(coord(7, 1.0, 2.0) { put("name", 42) })
                .put(coord("", 1.0, 2.0)).put(coord("bad", 91.0, 2.0)).put(coord("nan", "x", 2.0))
                .put(JSONObject().put("id", "nopoint")))
            .put("routes", JSONArray().put(JSONObject().put("id", "r").put("points", routePoints))
                .put(JSONObject().put("id", "empty").put("points", JSONArray().put(JSONObject().put("lat", 200.0).put("lng", 0.0))))))
        val snap = store.readSnapshot()
        val coords = snap.getJSONArray("coords")
        assertEquals(listOf("7"), ids(coords))
        assertEquals("42", coords.getJSONObject(0).getString("name"))
        val route = snap.getJSONArray("routes")
        assertEquals(listOf("r"), ids(route))
        val kept = route.getJSONObject(0).getJSONArray("points")
        assertEquals(1, kept.length())
        assertEquals(25.5, kept.getJSONObject(0).get("lat") as Double, 0.0)
    }

    @Test fun staleTombstoneIsPrunedAndOnlyAStrictlyNewerReAddComesBack() {
        val old = Instant.now().minusSeconds(100L * 24 * 3600)
        val tomb = coord("gone", 1.0, 2.0) { put("deleted", true); put("updatedAt", old.toString()) }
        store.writeLocal(JSONObject().put("coords", JSONArray().put(tomb)))
        assertEquals(0, store.readSnapshot().getJSONArray("coords").length())
        // the same old copy arriving again is not revived
        store.writeLocal(JSONObject().put("coords", JSONArray().put(coord("gone", 1.0, 2.0) { put("updatedAt", old.toString()) })))
        assertEquals(0, store.readSnapshot().getJSONArray("coords").length())
        store.writeLocal(JSONObject().put("coords", JSONArray().put(coord("gone", 1.0, 2.0) { put("updatedAt", Instant.now().toString()) })))
        assertEquals(listOf("gone"), ids(store.readSnapshot().getJSONArray("coords")))
    }

    @Test fun recentTombstoneIsKept() {
        store.writeLocal(JSONObject().put("coords", JSONArray().put(coord("d", 1.0, 2.0) {
            put("deleted", true); put("updatedAt", Instant.now().toString()) })))
        val kept = store.readSnapshot().getJSONArray("coords").getJSONObject(0)
        assertTrue(kept.getBoolean("deleted"))
    }

    @Test fun categoriesAreDeduplicatedAndBlanksDropped() {
        store.writeLocal(JSONObject().put("routeCategories", JSONArray().put("a").put(" ").put("a").put(3).put("b")))
        val cats = store.readSnapshot().getJSONArray("routeCategories")
        assertEquals(listOf("a", "b"), (0 until cats.length()).map { cats.getString(it) })
        assertFalse(store.readSnapshot().getLong("lastSyncedAt") > 0)
    }
}
