/*
 * Receives severity, event name and pre-encoded JSON fields; starts sessions that return a string.
 */
package com.dranotia.telemetry

interface TelemetrySink {
    fun logEvent(sev: String, event: String, fieldsJson: String)
    fun newSession(): String
}
