package com.dranotia.ui

import com.dranotia.telemetry.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide холдер состояния tunnel, читаемый UI.
 */
object TunnelStatus {
    private val _state = MutableStateFlow<TunnelState>(TunnelState.Disconnected)
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    private val lock = Any()

    // Учёт переходов (под [lock]): последний лейбл, момент его смены и число
    // повторных пушей того же лейбла.
    private var lastLabel: String = TunnelState.Disconnected.label()
    /**
     * The first transition measures dwell from when this object was initialised.
     */
    private var lastChangeAtMs: Long = monotonicMs()
    private var repushes: Int = 0

    /**
     * Пушит новое UI-видимое состояние tunnel.
     *
     * Событие `app.state_transition` пишется в телеметрию только при смене лейбла состояния
     * (from, to, trigger, reason, dwell). Повторные пуши того же лейбла обновляют `_state`,
     * но лишь увеличивают [repushes], который уходит вместе со следующим переходом.
     */
    fun update(newState: TunnelState, trigger: String = "engine_event", reason: String = "") {
        val toLabel = newState.label()
        // One lock covers the state write and bookkeeping, so concurrent updates can't mix up
        // label, time and counter.
        synchronized(lock) {
            _state.value = newState
            if (toLabel != lastLabel) {
                val now = monotonicMs()
                val level = if (toLabel == "Error") "error" else "info"
                // Emitted under the lock so events keep transition order; an empty reason goes out
                // as null.
                Telemetry.event(
                    level,
                    "app.state_transition",
                    mapOf(
                        "from" to lastLabel,
                        "to" to toLabel,
                        "trigger" to trigger,
                        "reason" to reason.ifEmpty { null },
                        "dwell_ms" to (now - lastChangeAtMs),
                        "from_repushes" to repushes,
                    ),
                )
                lastLabel = toLabel
                lastChangeAtMs = now
                repushes = 0
            } else {
                repushes++
            }
        }
    }

    /**
     * nanoTime is unaffected by wall-clock changes; 2_500_000_000 ns gives 2500 ms.
     */
    private fun monotonicMs(): Long = System.nanoTime() / 1_000_000
}
