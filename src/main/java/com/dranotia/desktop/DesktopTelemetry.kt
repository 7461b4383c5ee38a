package com.dranotia.desktop

import com.dranotia.telemetry.Telemetry
import com.dranotia.telemetry.TelemetrySink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wires [Telemetry] on desktop: every event is forwarded to the daemon via [DaemonClient.logEvent].
 * The call runs in [scope] so callers are never blocked, and failures are swallowed.
 */
object DesktopTelemetry {
    fun install(client: DaemonClient, scope: CoroutineScope) {
        // Replaces any previously installed sink, so calling install again sends events to the
        // latest client only.
        Telemetry.sink = object : TelemetrySink {
            override fun newSession(): String = ""
            override fun logEvent(sev: String, event: String, fieldsJson: String) {
                // Failures stay inside this coroutine and never reach the scope or its other jobs.
                scope.launch { runCatching { client.logEvent(sev, event, fieldsJson) } }
            }
        }
    }
}
