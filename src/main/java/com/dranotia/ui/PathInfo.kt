/*
 * Turns a JSON array of path records into PathInfo values, one per element and in array order. The
 * text goes through a lenient parser and shared accessor helpers. Keys read with get* helpers are
 * given no fallback here. Protocol, cordoned, jitter and the per-class connection counts fall back
 * to defaults when absent.
 */
package com.dranotia.ui

import com.dranotia.util.getBoolean
import com.dranotia.util.getDouble
import com.dranotia.util.getInt
import com.dranotia.util.getLong
import com.dranotia.util.getString
import com.dranotia.util.LenientJson
import com.dranotia.util.optBoolean
import com.dranotia.util.optDouble
import com.dranotia.util.optInt
import com.dranotia.util.optJsonObject
import com.dranotia.util.optString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

data class PathInfo(
    val name: String,
    val wan: String,
    val spoke: String,
    val protocol: String,
    val state: String,
    val cordoned: Boolean,
    val rttMs: Double,
    val jitterMs: Double,
    val failCount: Int,
    val priority: Int,
    val flows: Int,
    val active: Boolean,
    val bytesTx: Long,
    val bytesRx: Long,
    val bulkConns: Int,
    val realtimeConns: Int
) {
    companion object {
        fun parseList(json: String): List<PathInfo> {
            // jsonArray throws if the top-level element is not an array, and an empty array yields
            // an empty list.
            val arr = LenientJson.parseToJsonElement(json).jsonArray
            return arr.map { el ->
                val o = el.jsonObject
                // When this yields null, both connection counts become 0. A present object that
                // lacks bulk or realtime_media also gives 0 for that count.
                val conns = o.optJsonObject("conns_by_class")
                // JSON keys are snake_case and do not always mirror field names: jitterMs reads
                // jitter_rtt_ms and realtimeConns reads realtime_media.
                PathInfo(
                    name = o.getString("name"),
                    wan = o.getString("wan"),
                    spoke = o.getString("spoke"),
                    protocol = o.optString("protocol", ""),
                    state = o.getString("state"),
                    cordoned = o.optBoolean("cordoned", false),
                    rttMs = o.getDouble("rtt_ms"),
                    jitterMs = o.optDouble("jitter_rtt_ms", 0.0),
                    failCount = o.getInt("fail_count"),
                    priority = o.getInt("priority"),
                    flows = o.getInt("flows"),
                    active = o.getBoolean("active"),
                    bytesTx = o.getLong("bytes_tx"),
                    bytesRx = o.getLong("bytes_rx"),
                    bulkConns = conns?.optInt("bulk", 0) ?: 0,
                    realtimeConns = conns?.optInt("realtime_media", 0) ?: 0
                )
            }
        }
    }
}
