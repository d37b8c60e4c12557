/*
 * The saved "doable" state of each recommended special spot (has the user been there, can it
 * still be done), kept by spot name as JSON in the "jaltenix_ui" preferences.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import org.json.JSONObject

object Meta {
    private const val KEY = "special_doable"
    private val STATES = listOf("還沒去", "拿過了", "已結束")

    fun load(c: Context): Map<String, Int> {
        val o = runCatching { JSONObject(prefs(c).getString(KEY, "{}") ?: "{}") }.getOrElse { JSONObject() }
        return o.keys().asSequence().associateWith { o.optInt(it) }
    }

    fun save(c: Context, name: String, state: Int) {
        val o = JSONObject(load(c).toMutableMap().apply { put(name, normalizeDoable(state)) }.toMap())
        prefs(c).edit().putString(KEY, o.toString()).apply()
    }

    /** A stored value outside the known states counts as the first one. */
    fun normalizeDoable(v: Int): Int = if (v in STATES.indices) v else 0

    /** The states a spot can be in; one without an end date can't be over. */
    fun doableStates(s: Warehouse.Special): List<String> = if (s.until != null) STATES else STATES.take(2)

    private fun prefs(c: Context) = c.getSharedPreferences("jaltenix_ui", Context.MODE_PRIVATE)
}
