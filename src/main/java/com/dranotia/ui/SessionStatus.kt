package com.dranotia.ui

import com.dranotia.util.optBoolean
import com.dranotia.util.optInt
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject

/**
 * Лёгкая сводка состояния tunnel: работает ли сессия, число потоков, режим и активный путь.
 */
data class SessionStatus(
    val running: Boolean,
    val flowCount: Int,
    /** Сырое имя режима сессии; "" если неизвестно. */
    val mode: String,
    /** Имя активного пути; "" если неизвестно. */
    val activePath: String,
) {
    companion object {
        /**
         * Reads snake_case keys running, flow_count, mode and active_path; fallbacks false, 0 and
         * empty strings stand for unknown, as the field docs say.
         */
        fun parse(json: String): SessionStatus = with(parseJsonObject(json)) {
            SessionStatus(
                running = optBoolean("running", false),
                flowCount = optInt("flow_count", 0),
                mode = optString("mode", ""),
                activePath = optString("active_path", ""),
            )
        }
    }
}
