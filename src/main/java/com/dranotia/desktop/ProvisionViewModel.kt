package com.dranotia.desktop

import com.dranotia.provision.ProvisionError
import com.dranotia.provision.ProvisionResult
import com.dranotia.provision.Provisioner
import com.dranotia.telemetry.Telemetry
import com.dranotia.ui.ScanState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A thin desktop driver for the shared [Provisioner]. A decoded payload is parsed and shown in a
 * Confirm state; on confirmation the raw payload is handed to the daemon via [DaemonClient.provision].
 */
class ProvisionViewModel(
    private val client: DaemonClient,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<ScanState>(ScanState.Scanning)
    val state: StateFlow<ScanState> = _state.asStateFlow()

    fun onDecoded(raw: String) {
        // While a setup awaits confirmation, further decodes are ignored so the shown setup and
        // candidate stay matched.
        if (_state.value is ScanState.Confirm) return
        when (val r = Provisioner.parse(raw, nowEpoch())) {
            is ProvisionResult.Success -> {
                Telemetry.event("info", "app.provision", mapOf("phase" to "parsed", "ok" to true))
                candidate = raw
                _state.value = ScanState.Confirm(r.provisioning)
            }
            is ProvisionResult.Failure -> {
                Telemetry.event("warn", "app.provision", mapOf("phase" to "parsed", "ok" to false, "error" to r.error.name))
                _state.value = ScanState.Error(r.error.userMessage)
            }
        }
    }

    /** Hands the confirmed payload to the daemon; calls [onDone] once it has been saved. */
    fun confirm(onDone: () -> Unit) {
        // Does nothing unless both a raw payload and a Confirm state are present.
        val payload = candidate ?: return
        val prov = (_state.value as? ScanState.Confirm)?.prov ?: return
        scope.launch {
            try {
                client.provision(payload)
                // prov was captured before launching, so the spoke count matches the confirmed
                // setup even if the state changes meanwhile.
                Telemetry.event("info", "app.provision", mapOf("phase" to "saved", "spokes" to prov.spokes.size))
                // Cleared on every outcome, so a repeated confirm does nothing until a new payload
                // is parsed.
                candidate = null
                onDone()
            } catch (e: ProvisionRejectedException) {
                // The daemon rejected the payload; show the message matching its error code.
                candidate = null
                _state.value = ScanState.Error(userMessage(e.code))
            } catch (e: Exception) {
                candidate = null
                _state.value = ScanState.Error("Couldn't save the setup. Try again.")
            }
        }
    }

    fun cancel() {
        candidate = null
        _state.value = ScanState.Scanning
    }

    /**
     * Unlike cancel and reset, keeps candidate; confirm still waits for a new Confirm state.
     */
    fun retry() {
        _state.value = ScanState.Scanning
    }

    fun reset() {
        candidate = null
        _state.value = ScanState.Scanning
    }

    // The raw payload is held only long enough to confirm -> commit; never displayed or persisted here.
    private var candidate: String? = null

    // Unknown error codes fall back to CORRUPTED.
    private fun userMessage(code: String): String = code
        .let { runCatching { ProvisionError.valueOf(it.uppercase()) }.getOrDefault(ProvisionError.CORRUPTED) }
        .userMessage

    /**
     * Whole seconds, e.g. 1234567 ms gives 1234.
     */
    private fun nowEpoch(): Long = System.currentTimeMillis() / 1000
}
