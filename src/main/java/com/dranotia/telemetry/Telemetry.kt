/*
 * Forwards events to whichever sink is installed, doing nothing without one and swallowing any
 * exception the sink throws.
 */
package com.dranotia.telemetry

import com.dranotia.util.jsonElementOf
import kotlinx.serialization.json.JsonObject

object Telemetry {
    @Volatile var sink: TelemetrySink? = null

    fun event(sev: String, event: String, fields: Map<String, Any?> = emptyMap()) {
        val s = sink ?: return
        // Null-valued fields are dropped; if none remain, the sink gets an empty string rather
        // than "{}".
        val fieldsJson = fields.filterValues { it != null }
            .let { present -> if (present.isEmpty()) "" else JsonObject(present.mapValues { jsonElementOf(it.value) }).toString() }
        try { s.logEvent(sev, event, fieldsJson) } catch (_: Throwable) {}
    }

    fun newSession(): String = try { sink?.newSession() ?: "" } catch (_: Throwable) { "" }
}
