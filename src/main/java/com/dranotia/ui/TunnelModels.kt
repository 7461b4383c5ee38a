package com.dranotia.ui

// ---- Display helpers ----

/** Короткий label статус-строки. */
fun TunnelState.label(): String = when (this) {
    is TunnelState.Disconnected -> "Disconnected"
    is TunnelState.Connecting -> "Connecting"
    is TunnelState.Connected -> "Connected"
    is TunnelState.Error -> "Error"
}

/**
 * Плотное human-readable количество байт,
 * напр. `512B`, `12.3KB`, `4.5MB`, `1.2GB`.
 */
fun formatBytes(bytes: Long): String = when {
    // Binary units: 1_572_864 bytes is 1.5MB. format uses the default locale, so the separator may
    // be a comma.
    bytes >= 1_073_741_824L -> "%.1fGB".format(bytes.toDouble() / 1_073_741_824)
    bytes >= 1_048_576L -> "%.1fMB".format(bytes.toDouble() / 1_048_576)
    bytes >= 1_024L -> "%.1fKB".format(bytes.toDouble() / 1_024)
    else -> "${bytes}B"
}
