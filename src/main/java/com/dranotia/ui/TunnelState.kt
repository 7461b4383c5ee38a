package com.dranotia.ui

/**
 * Видимое UI состояние tunnel, публикуется через [TunnelStatus].
 */
sealed class TunnelState {
    data object Disconnected : TunnelState()
    data object Connecting : TunnelState()
    /** Снимок tunnel, пока соединение установлено. */
    data class Connected(
        val status: SessionStatus = SessionStatus(true, 0, "", ""),
        val paths: List<PathInfo> = emptyList(),
    ) : TunnelState()
    /**
     * Every Error has label "Error", so a changed message alone logs no transition.
     */
    data class Error(val message: String) : TunnelState()
}
