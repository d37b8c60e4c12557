/*
 * Wraps the account warehouse and special-places endpoints as suspend functions that all go
 * through the private call helper. That helper fetches a fresh token on the IO dispatcher, sends a
 * GET or POST, and returns the HTTP status together with a parsed JSON body. The public functions
 * turn that pair into sealed results: a non-200 status becomes Error with the server's "message",
 * and any thrown exception but the caller's own cancellation becomes a generic connection error,
 * so callers see no other exceptions.
 * Subscriber responses are parsed into Item or Special lists, and other responses into count
 * teasers.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import com.jaltenix.gpscontroller.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 倉庫 — 從 server `/api/account/warehouse*` 拉物資清單／認領。所有呼叫
 * 都帶 [Account.freshToken] 取得的 token。
 *
 * list 依訂閱狀態分兩種回應 — 訂閱者回完整 items 含經緯度 + 認領上限；非訂閱者
 * 回計數 teaser。
 */
object Warehouse {

    /**
     * Joined with an action name, so "warehouse-claim" becomes "/api/account/warehouse-claim".
     */
    private const val API_PATH = "/api/account/"

    sealed class Listing {
        data class Teaser(val total: Int, val bySize: Map<String, Int>, val kinds: List<String>) : Listing()
        /**
         * When the response omits them, list fills limit with 3 and maxClaims with 4.
         */
        data class Subscriber(
            val items: List<Item>,
            val used: Int,
            val limit: Int,
            val maxClaims: Int,
            val trial: Boolean = false
        ) : Listing()
        data class Error(val message: String) : Listing()
    }

    sealed class ClaimResult {
        data class Ok(val item: Item, val used: Int, val limit: Int) : ClaimResult()
        data class Error(val message: String) : ClaimResult()
    }

    /**
     * players is null when the key is missing or JSON null, and lat and lng are null when their
     * key is absent. Timestamps are taken exactly as the server sends them and default to 0.
     */
    data class Item(
        val id: String,
        val size: String,
        val kind: String,
        val place: String,
        val players: Int?,
        val foundAt: Long,
        val expiresAt: Long,
        val claims: Int,
        val mine: Boolean,
        val lat: Double?,
        val lng: Double?,
    )

    /** 特殊地點清單。非訂閱者僅各地區計數 teaser。 */
    sealed class SpecialListing {
        data class Teaser(val total: Int, val regions: Map<String, Int>) : SpecialListing()
        data class Full(val places: List<Special>, val updated: String) : SpecialListing()
        /** kept: an older downloaded list is still in use; detail: the server's explanation. */
        data class Error(val message: String, val kept: Boolean = false, val detail: String = "") : SpecialListing()
    }

    data class Special(
        val region: String,
        val name: String,
        val lat: Double,
        val lng: Double,
        val reward: String,
        val every: String,
        val until: String?,
    )

    suspend fun specialPlaces(c: Context): SpecialListing {
        return try {
            // Special places are always requested without the auto-refresh marker.
            val (code, body) = call(c, "special-places", null, false)
            if (code != 200) return SpecialListing.Error(
                body.optString("message", "伺服器錯誤（$code）"), detail = body.optString("detail")
            )
            // A missing "subscriber" flag reads as false, so such a body is treated as a teaser.
            if (!body.optBoolean("subscriber")) {
                val m = body.optJSONObject("regions")
                return SpecialListing.Teaser(
                    body.optInt("total"),
                    m?.keys()?.asSequence()?.associateWith { m.optInt(it) } ?: emptyMap(),
                )
            }
            val arr = body.optJSONArray("places")
            // When "places" is absent the range is 0 until 0, so arr!! never runs on null.
            val list = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                Special(
                    o.optString("region"), o.optString("name"),
                    o.optDouble("lat"), o.optDouble("lng"),
                    o.optString("reward"), o.optString("every"),
                    o.optString("until").takeIf { it.isNotBlank() },
                )
            }
            SpecialListing.Full(list, body.optString("updated"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SpecialListing.Error("連不上伺服器，請確認網路")
        }
    }

    suspend fun list(c: Context, auto: Boolean = false): Listing {
        return try {
            val (code, body) = call(c, "warehouse", null, auto)
            // If the error body is not JSON, call returns an empty object, so the fallback embeds
            // the code, e.g. 502 gives "伺服器錯誤（502）".
            if (code != 200) return Listing.Error(
                body.optString("message", "伺服器錯誤（$code）")
            )
            if (body.optBoolean("subscriber")) {
                val arr = body.optJSONArray("items")
                val items = (0 until (arr?.length() ?: 0)).map { parseItem(arr!!.getJSONObject(it)) }
                Listing.Subscriber(
                    items,
                    body.optInt("used"),
                    body.optInt("limit", 3),
                    body.optInt("max_claims", 4),
                    body.optBoolean("trial"),
                )
            } else {
                // A missing teaser object becomes empty, giving total 0, an empty size map and no
                // kinds.
                val teaser = body.optJSONObject("teaser") ?: JSONObject()
                val bySize = teaser.optJSONObject("by_size")
                val kinds = teaser.optJSONArray("kinds")
                Listing.Teaser(
                    teaser.optInt("total"),
                    bySize?.keys()?.asSequence()?.associateWith { bySize.optInt(it) } ?: emptyMap(),
                    (0 until (kinds?.length() ?: 0)).map { kinds!!.optString(it) },
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Listing.Error("連不上伺服器，請確認網路")
        }
    }

    suspend fun claim(c: Context, id: String): ClaimResult =
        try {
            val (code, body) = call(c, "warehouse-claim", JSONObject().put("id", id), false)
            if (code == 200) {
                // The returned item is forced to mine=true and claims=0 before parsing. If "item"
                // is missing, getJSONObject throws and the catch reports it as a connection error.
                val it = body.getJSONObject("item").put("mine", true).put("claims", 0)
                ClaimResult.Ok(parseItem(it), body.optInt("used"), body.optInt("limit", 3))
            } else {
                ClaimResult.Error(body.optString("message", "認領失敗（$code）"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ClaimResult.Error("連不上伺服器，請確認網路")
        }

    /** 倉庫單位釋放 — server 回 200 時為 true；呼叫失敗靜默回 false。 */
    suspend fun release(c: Context, id: String): Boolean =
        try {
            // Only the status code decides the result, and the response body is ignored.
            call(c, "warehouse-release", JSONObject().put("id", id), false).first == 200
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    private fun parseItem(o: JSONObject) = Item(
        o.optString("id"),
        o.optString("size"),
        o.optString("kind"),
        o.optString("place"),
        if (o.isNull("players") || !o.has("players")) null else o.optInt("players"),
        o.optLong("found_at"),
        o.optLong("expires_at"),
        o.optInt("claims"),
        o.optBoolean("mine"),
        if (o.has("lat")) o.optDouble("lat") else null,
        if (o.has("lng")) o.optDouble("lng") else null,
    )

    /** 帶逾時與 Device token 的 JSON 呼叫（[json] 為 null 時 GET；否則 POST 傳物件）。 */
    private suspend fun call(c: Context, action: String, json: JSONObject?, auto: Boolean): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            // The token is fetched again on every call, and a null token just leaves out the
            // Authorization header.
            val tok = Account.freshToken(c)
            // The body is serialized once up front so its exact byte count is known for
            // fixed-length streaming.
            val payload = json?.toString()?.toByteArray()
            ApiHost.request(API_PATH + action, {
                connectTimeout = 10000
                readTimeout = 15000
                requestMethod = if (json == null) "GET" else "POST"
                tok?.let { setRequestProperty("Authorization", "Device $it") }
                setRequestProperty("User-Agent", "Jaltenix-Android/${BuildConfig.VERSION_NAME}")
                // 自動刷新時帶標記標頭
                if (auto) setRequestProperty("X-Jaltenix-Refresh", "auto")
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The length is the UTF-8 byte count, not the string length, so multibyte
                    // characters in the id stay correct.
                    setFixedLengthStreamingMode(payload.size)
                }
            }) {
                // The body has to be written before responseCode is read, because reading the code
                // completes the request.
                if (payload != null) outputStream.use { it.write(payload) }
                val code = responseCode
                // Statuses of 400 and above are read from errorStream. If that stream is null, the
                // text becomes empty.
                val text = (if (code >= 400) errorStream else inputStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Empty or non-JSON text becomes an empty JSONObject, so callers' optString and
                // optInt defaults apply instead of a parse failure.
                code to runCatching { org.json.JSONObject(text) }.getOrElse { org.json.JSONObject() }
            }
        }
}
