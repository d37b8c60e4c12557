/*
 * Serializes the companion store's saved coordinates, routes, their categories and a fixed list of
 * UI preferences into one JSON document, and restores such documents. build produces the document,
 * which both writeTo (a location the user picks) and writeToDownloads (the public Downloads/Jaltenix
 * folder) encode as indented UTF-8. import_ reads a file and normalize maps either accepted layout
 * to flat arrays. dropLocallyDeleted then filters out items deleted on this device, Library.merge
 * applies the rest, and the UI keys are written back last. autoBackupIfNeeded reuses
 * writeToDownloads with a per-day file name, records the day and a data hash in the jaltenix_backup
 * preferences, then prune trims old auto files.
 */
package com.jaltenix.gpscontroller.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.jaltenix.gpscontroller.BuildConfig
import com.jaltenix.gpscontroller.CompanionStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收藏備份：匯出、匯入，以及寫到公用下載的每日自動備份。
 */
object Backup {

    private const val VERSION = 2
    const val FORMAT = "jaltenix-companion-backup"
    /**
     * The same list bounds both export and import, so a preference missing from it is neither
     * saved nor restored.
     */
    private val UI_KEYS = listOf("style", "appearance", "speed", "custom_kmh", "mascot", "outfit", "allow_desktop_control", "text_scale", "map_mascot_dp")

    /**
     * Mode 0 is private; this file holds only backup bookkeeping (the auto flag, last run times,
     * last day and hash), kept apart from the UI preferences in jaltenix_ui.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("jaltenix_backup", 0)

    /**
     * Missing arrays in the snapshot become empty arrays, so every exported file carries all four
     * keys; UI keys with no stored value are simply left out of the ui object.
     */
    fun build(c: Context): JSONObject {
        val slim = CompanionStore(c).readSnapshot()
        val ui = JSONObject().apply {
            val all = c.getSharedPreferences("jaltenix_ui", 0).all
            for (k in UI_KEYS) all[k]?.let { put(k, it) }
        }
        val now = Instant.now().toString()
        val coords = slim.optJSONArray("coords") ?: JSONArray()
        val routes = slim.optJSONArray("routes") ?: JSONArray()
        val coordCats = slim.optJSONArray("coordCategories") ?: JSONArray()
        val routeCats = slim.optJSONArray("routeCategories") ?: JSONArray()

        // 匯出時間同時寫成 exported_at 與 exportedAt 兩種欄位名
        return JSONObject().apply {
            put("format", FORMAT)
            put("version", VERSION)
            put("exported_at", now)
            put("exportedAt", now)
            put("app_version", BuildConfig.VERSION_NAME)
            put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
            put("coords", coords)
            put("routes", routes)
            put("coordCategories", coordCats)
            put("routeCategories", routeCats)
            put("ui", ui)
        }
    }

    /**
     * 把剛從檔案解析出來的根 JSON 還原成扁平欄位。
     * 扁平格式是 {coords, routes, coordCategories, routeCategories, ...}；另一種是 {data: {savedCoordinates...}}。
     * 兩邊都接。認不得的就回 null，不要硬猜。
     */
    private fun normalize(root: JSONObject): JSONObject? {
        // A root that already has coords or routes is returned as is, not copied, so the later
        // puts in import_ write into the parsed root itself.
        if (root.optJSONArray("coords") != null || root.optJSONArray("routes") != null) return root
        val data = root.optJSONObject("data")
        // Each field prefers the saved* name and falls back to the flat name inside data.
        val coords = data?.optJSONArray("savedCoordinates") ?: data?.optJSONArray("coords")
        val routes = data?.optJSONArray("savedRoutes") ?: data?.optJSONArray("routes")
        if (data != null && (coords != null || routes != null)) {
            return JSONObject().apply {
                put("coords", coords ?: JSONArray())
                put("routes", routes ?: JSONArray())
                put("coordCategories",
                    data.optJSONArray("savedCoordinateCategories") ?: data.optJSONArray("coordCategories") ?: JSONArray())
                put("routeCategories",
                    data.optJSONArray("savedRouteCategories") ?: data.optJSONArray("routeCategories") ?: JSONArray())
            }
        }
        // 一組 coords 都沒有也算合法備份，不要因此被拒。
        return if (root.optString("format") == FORMAT) JSONObject().apply {
            put("coords", JSONArray()); put("routes", JSONArray())
        } else null
    }

    /**
     * 匯入時丟掉「本機刪過、而且刪除時間不早於匯入項目」的項目。
     *
     * 若不做這步，本機刪掉的收藏用舊備份還原時又會長回來，因為備份檔不記得刪除這件事。
     *
     * 匯入項目的時間比刪除時間新時仍然收下，所以刪掉之後又重新加回的收藏不會被吃掉。
     */
    private fun dropLocallyDeleted(local: JSONArray?, incoming: JSONArray?): JSONArray {
        val out = JSONArray()
        // With no incoming array the result is an empty array rather than null, so import_ can put
        // it straight back.
        val incomingItems = incoming ?: return out
        // Maps each id to its deletion time; a later deleted entry with the same id overwrites the
        // earlier one.
        val deletedAt = HashMap<String, Long>()
        for (i in 0 until (local?.length() ?: 0)) {
            val item = local?.optJSONObject(i) ?: continue
            if (!item.optBoolean("deleted", false)) continue
            deletedAt[item.optString("id")] = CompanionStore.itemTime(item)
        }
        for (i in 0 until incomingItems.length()) {
            val item = incomingItems.optJSONObject(i) ?: continue
            val killedAt = deletedAt[item.optString("id")]
            // 本機沒刪過這筆，或匯入項目的時間比刪除還新，就收下
            if (killedAt == null || killedAt == Long.MIN_VALUE ||
                CompanionStore.itemTime(item) > killedAt) out.put(item)
        }
        return out
    }

    /** 匯出的檔名，例如 jaltenix-backup-20260516-1130.json */
    fun fileName(auto: Boolean): String {
        // Auto names carry only the day, so a second auto run on the same day reuses the name and
        // replaces the file; manual names add hours and minutes.
        val stamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern(if (auto) "yyyyMMdd" else "yyyyMMdd-HHmm"))
        return if (auto) "jaltenix-auto-$stamp.json" else "jaltenix-backup-$stamp.json"
    }

    /** 寫到使用者透過 SAF 選的位置 */
    fun writeTo(c: Context, uri: Uri) {
        // Mode "wt" truncates, so a shorter backup leaves no old bytes behind. last_manual is
        // stored only after the write returns without throwing.
        val out = c.contentResolver.openOutputStream(uri, "wt")
            ?: error("沒辦法寫入這個位置")
        out.use { it.write(build(c).toString(2).toByteArray(Charsets.UTF_8)) }
        prefs(c).edit().putLong("last_manual", System.currentTimeMillis()).apply()
    }

    /**
     * 寫到「公用下載/Jaltenix」，使用者不用選位置。
     * [name] 預設是手動備份檔名；自動備份另外傳自己的檔名。
     */
    @Suppress("NewApi")  // 下面有 SDK 檢查
    fun writeToDownloads(c: Context, name: String = fileName(false)): String {
        // Below Q this throws instead of returning, so callers must catch it; autoBackupIfNeeded
        // checks the version itself before calling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 9 以下沒有 MediaStore 下載資料夾，請使用者改用「另存新檔」。
            error("這支手機的系統太舊，請用「另存新檔」")
        }
        val bytes = build(c).toString(2).toByteArray(Charsets.UTF_8)
        val resolver = c.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

        // 同檔名的舊檔先刪掉，再寫新的
        resolver.query(
            collection, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?",
            arrayOf(name, "%Jaltenix%"), null
        )?.use { q -> while (q.moveToNext())
            // Each delete failure is swallowed, so a leftover file never stops the new one from
            // being written.
            runCatching { resolver.delete(ContentUris.withAppendedId(collection, q.getLong(0)), null, null) }
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/json")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Jaltenix")
        }
        val uri = resolver.insert(collection, values) ?: error("沒辦法在「下載」建立檔案")
        resolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
        // Returns a display path for the user, not the content URI.
        return "下載/Jaltenix/$name"
    }

    // ─── 每日自動備份 ─────────────────────────────────────────────
    // 當天還沒存過、或資料有變時，存一份到公用下載。
    // 自動備份檔只保留最新 KEEP 份，較舊的會被清掉。

    private const val DIR = "Jaltenix"
    private const val KEEP = 7

    /**
     * Auto backup stays on until the user turns it off.
     */
    fun autoEnabled(c: Context): Boolean = prefs(c).getBoolean("auto", true)
    fun setAuto(c: Context, v: Boolean) { prefs(c).edit().putBoolean("auto", v).apply() }
    fun lastAuto(c: Context): Long = prefs(c).getLong("last_auto", 0L)

    @Suppress("NewApi")
    fun autoBackupIfNeeded(c: Context) {
        if (!autoEnabled(c) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val slim = CompanionStore(c).readSnapshot()
        val coords = slim.optJSONArray("coords")
        val routes = slim.optJSONArray("routes")
        // The hash covers only coords and routes, so a change to categories or UI settings alone
        // does not trigger another file on the same day.
        val fingerprint = "" + coords + routes
        val hash = fingerprint.hashCode()
        val today = LocalDateTime.now().toLocalDate().toString()
        val p = prefs(c)

        // 今天已經存過、而且資料沒變 → 不必重寫。
        if (p.getString("last_auto_day", "") == today && p.getInt("last_auto_hash", 0) == hash) return
        // Nothing is written when both lists are empty, and the day and hash are not recorded, so
        // the check runs again on the next call.
        if ((coords?.length() ?: 0) + (routes?.length() ?: 0) == 0) return

        // Any failure is swallowed. Because the preferences are updated only after the write
        // succeeds, the next call retries.
        runCatching {
            writeToDownloads(c, fileName(auto = true))
            p.edit()
                .putString("last_auto_day", today)
                .putInt("last_auto_hash", hash)
                .putLong("last_auto", System.currentTimeMillis())
                .apply()
            // Pruning runs only after a successful write.
            prune(c)
        }
    }

    /** 自動備份只留最新 [KEEP] 份。 */
    private fun prune(c: Context) {
        val resolver = c.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val ids = ArrayList<Long>()
        // 檔名裡有日期，字串排序剛好就是時間排序
        resolver.query(
            collection, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} LIKE ? AND ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?",
            arrayOf("jaltenix-auto-%", "%Jaltenix%"),
            "${MediaStore.Downloads.DISPLAY_NAME} DESC"
        )?.use { q -> while (q.moveToNext()) ids.add(q.getLong(0)) }
        // Names sort newest first, so dropping the first KEEP leaves only the older files; with
        // nine auto files, the two oldest are deleted.
        ids.drop(KEEP).forEach { id ->
            runCatching { resolver.delete(ContentUris.withAppendedId(collection, id), null, null) }
        }
    }

    /**
     * 匯入結果：合併摘要，以及來源（裝置名稱，沒有的話用匯出日期）。
     */
    data class ImportResult(val merged: Library.MergeResult, val from: String)

    fun import_(c: Context, uri: Uri): ImportResult {
        /**
         * The whole file is read into memory, then decoded as UTF-8.
         */
        val text = c.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("打不開這個檔案")
        // 有些工具會在 JSON 前面塞一個 BOM，JSONObject 看到它會直接失敗。
        val root = runCatching { JSONObject(text.removePrefix("\uFEFF")) }.getOrNull()
            ?: throw IllegalArgumentException("這不是 Jaltenix 的備份檔")
        /**
         * Text that will not parse and layouts normalize does not recognize both raise the same
         * message.
         */
        val flat = normalize(root) ?: throw IllegalArgumentException("這不是 Jaltenix 的備份檔")

        // 本機刪掉、而且比匯入這份資料還新的，不准被備份裡的舊版本吃回來。
        val slim = CompanionStore(c).readSnapshot()
        /**
         * Filtering happens before the merge, so locally deleted items never reach Library.merge.
         */
        flat.put("coords", dropLocallyDeleted(slim.optJSONArray("coords"), flat.optJSONArray("coords")))
        flat.put("routes", dropLocallyDeleted(slim.optJSONArray("routes"), flat.optJSONArray("routes")))
        val merged = Library.merge(c, flat)

        // UI 設定：備份裡有的 key 就寫回，數字一律存成 float。
        root.optJSONObject("ui")?.let { ui ->
            val p = c.getSharedPreferences("jaltenix_ui", 0).edit()
            // JSON numbers arrive as Int or Double, and both are stored as floats; longs and any
            // other values fall through to strings.
            for (k in UI_KEYS) if (ui.has(k)) when (val v = ui.get(k)) {
                is Boolean -> p.putBoolean(k, v)
                is Int -> p.putFloat(k, v.toFloat())
                is Double -> p.putFloat(k, v.toFloat())
                else -> p.putString(k, v.toString())
            }
            p.apply()
        }
        /**
         * The source label is the device name. Failing that, it is the first ten characters of the
         * export time, which is the date part of an ISO instant, trying exported_at before
         * exportedAt.
         */
        val from = root.optString("device").ifEmpty {
            root.optString("exported_at").ifEmpty { root.optString("exportedAt") }.take(10)
        }
        return ImportResult(merged, from)
    }
}
