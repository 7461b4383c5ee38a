package com.dranotia.desktop

import com.dranotia.telemetry.Telemetry
import com.dranotia.ui.PathInfo
import com.dranotia.ui.PathSeries
import com.dranotia.ui.ProvisioningInfo
import com.dranotia.ui.RttHistory
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelStatus
import com.dranotia.ui.label
import com.dranotia.update.UpdateGateway
import com.dranotia.update.UpdateState
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The daemon-backed UI: polls the local daemon about once a second
 * and routes connect/disconnect/cordon actions through [DaemonClient].
 *
 * All state mutation goes through the process-wide [TunnelStatus] singleton
 * rather than local flows.
 */
class DesktopTunnelViewModel(
    private val client: DaemonClient,
    private val scope: CoroutineScope,
    private val updates: UpdateGateway,
) {
    // State lives in the process-wide [TunnelStatus] singleton.
    val state: StateFlow<TunnelState> = TunnelStatus.state
    val updateState: StateFlow<UpdateState> = updates.state

    private val rttBuffers = RttHistory()
    private val _rttHistory = MutableStateFlow<List<PathSeries>>(emptyList())
    val rttHistory: StateFlow<List<PathSeries>> = _rttHistory.asStateFlow()

    private val _provision = MutableStateFlow<ProvisionStatus?>(null)

    /** The daemon's last provision status; null until it first comes back. */
    val provision: StateFlow<ProvisionStatus?> = _provision.asStateFlow()

    /** The daemon's self-reported version. */
    private val _daemonVersion = MutableStateFlow("")
    val daemonVersion: StateFlow<String> = _daemonVersion.asStateFlow()

    init {
        scope.launch {
            while (true) {
                pollOnce()
                // The delay starts after the poll finishes, so the period is one second plus the
                // round-trip time. The loop runs until the scope is cancelled.
                delay(1_000)
            }
        }
        refreshProvision()
        updates.checkInBackground()
    }

    /**
     * One status round-trip. `/status` is cheap; `/paths` only runs while
     * the daemon says it's up. Transport errors map to a visible Error
     * (the daemon process isn't reachable this poll), except while a
     * connect is pending.
     */
    private suspend fun pollOnce() {
        // Captured before the round-trip so that a pending connect is not overwritten by
        // Disconnected or Error. Connecting stays until a poll sees the daemon running, or until
        // start fails.
        val wasConnecting = state.value is TunnelState.Connecting
        try {
            val (status, daemonVersion) = client.status()
            // An empty version keeps the last reported one rather than blanking it.
            if (daemonVersion.isNotEmpty()) _daemonVersion.value = daemonVersion
            if (!status.running) {
                // Dropping the buffers while stopped makes the next connection start a fresh RTT
                // series.
                rttBuffers.clear()
                _rttHistory.value = emptyList()
                if (!wasConnecting) {
                    TunnelStatus.update(TunnelState.Disconnected, "poll")
                }
                return
            }
            // Only reached while running, so a stopped daemon is never asked for paths.
            val paths = client.paths()
            _rttHistory.value = rttBuffers.record(paths)
            TunnelStatus.update(TunnelState.Connected(status, paths), "poll")
        } catch (_: Exception) {
            if (!wasConnecting) {
                TunnelStatus.update(
                    TunnelState.Error("Tunnel service unavailable"),
                    "poll",
                    "daemon_unreachable",
                )
            }
        }
    }

    fun connect() {
        // Published before the launch, so any poll that starts after this point leaves the state
        // alone.
        TunnelStatus.update(TunnelState.Connecting, "user", "user_requested")
        scope.launch {
            try {
                client.start()
            } catch (e: Exception) {
                TunnelStatus.update(
                    TunnelState.Error(errorMessage(e)),
                    "user",
                    "start_failed",
                )
            }
        }
    }

    fun disconnect() {
        scope.launch {
            // Request failures don't block the local teardown: the daemon
            // may have died, but the UI must still land in Disconnected.
            runCatching { client.stop() }
            // Runs whether or not stop succeeded.
            TunnelStatus.update(TunnelState.Disconnected, "user", "user_requested")
        }
    }

    /** Asks the daemon to flip the path's cordoned flag; failures are ignored. */
    fun toggleCordoned(path: PathInfo) {
        scope.launch {
            // The new flag is the negation of the snapshot passed in, not of the daemon's current
            // value.
            runCatching { client.setPathCordoned(path.name, !path.cordoned) }
        }
    }

    fun checkForUpdate() {
        updates.checkInBackground()
    }

    fun onUpdateClicked() {
        updates.startUpdate()
    }

    fun onUpdateDismissed() {
        updates.snoozeCurrent()
    }

    fun refreshProvision() {
        scope.launch {
            runCatching { client.provisionStatus() }.onSuccess { _provision.value = it }
        }
    }

    fun provisioningInfo(): ProvisioningInfo? {
        val status = _provision.value ?: return null
        if (!status.provisioned) return null
        // certNotAfter is in epoch seconds and is scaled to milliseconds for Date. Zero or
        // negative shows "unknown". The formatter uses the default time zone.
        val expiry = if (status.certNotAfter > 0) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(status.certNotAfter * 1000))
        } else {
            "unknown"
        }
        return ProvisioningInfo(sub = status.sub, deviceId = status.id, certExpiry = expiry)
    }

    /** Asks the daemon to deprovision, then clears the local provisioning
     *  state and publishes Disconnected. Propagates failure. */
    suspend fun deprovision() {
        val wasConnected = state.value.label() == "Connected"
        Telemetry.event("info", "app.deprovision", mapOf("was_connected" to wasConnected))
        // If this throws, the provisioning state and tunnel state stay unchanged.
        client.deprovision()
        // Marking it unprovisioned makes provisioningInfo return null.
        _provision.value = ProvisionStatus(false)
        TunnelStatus.update(TunnelState.Disconnected, "user", "deprovisioned")
    }

    /** Surfaces the daemon's structured error text when one came back. */
    private fun errorMessage(e: Exception): String = when (e) {
        is HttpStatusException -> runCatching { parseJsonObject(e.body).optString("error") }
            .getOrNull()
            .orEmpty()
            .ifEmpty { "Couldn't start the tunnel" }
        else -> "Tunnel service unavailable"
    }
}
