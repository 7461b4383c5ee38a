package com.dranotia.ui

import com.dranotia.provision.Provisioning

/**
 * Жизненный цикл сессии сканирования QR: сканирование, подтверждение разобранной
 * конфигурации или ошибка разбора.
 */
sealed interface ScanState {
    /**
     * Waiting for a QR code; holds no data until one is parsed.
     */
    data object Scanning : ScanState
    /** Валидный конверт, ожидает явного подтверждения пользователя. */
    data class Confirm(val prov: Provisioning) : ScanState
    /** Ошибка разбора с сообщением для пользователя. */
    data class Error(val message: String) : ScanState
}
