/*
 * Wraps each daemon endpoint in a suspend function that runs the blocking DaemonHttp request on
 * Dispatchers.IO, so callers never block their own dispatcher. Request bodies are built as kotlinx
 * JSON trees and serialized to strings, and response bodies are read through opt* accessors that
 * fall back to defaults. Non-2xx replies surface as HttpStatusException from DaemonHttp, and only
 * provision turns a 400 carrying an error code into ProvisionRejectedException. Each request opens
 * its own transport connection, so the single http instance is the only state the methods share.
 */
package com.dranotia.desktop

import com.dranotia.ui.PathInfo
import com.dranotia.ui.SessionStatus
import com.dranotia.util.optBoolean
import com.dranotia.util.optInt
import com.dranotia.util.optLong
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Тонкий клиент к `lesha-tunneld` поверх Windows-named-pipe транспорта
 * (см. [DaemonHttp]).
 */
class DaemonClient(
    transport: DaemonTransport = NamedPipeTransport(),
) {
    /**
     * Shared by every method, and it holds nothing but the transport, so concurrent calls each get
     * a separate connection.
     */
    private val http = DaemonHttp(transport)

    /** Блокирующий запрос на IO-диспетчере. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /** `GET /api/v1/tunnel/status` → SessionStatus (с полем version). */
    suspend fun status(): Pair<SessionStatus, String> = io {
        val body = http.request("GET", "/api/v1/tunnel/status")
        // The body is parsed twice, once here for version and once by SessionStatus.parse; a
        // missing version key yields an empty string.
        val version = parseJsonObject(body).optString("version", "")
        SessionStatus.parse(body) to version
    }

    /** `GET /api/v1/paths` → список путей. */
    suspend fun paths(): List<PathInfo> = io { PathInfo.parseList(http.request("GET", "/api/v1/paths")) }

    /**
     * The response body is discarded: success means no exception, and a non-2xx reply propagates
     * as HttpStatusException.
     */
    suspend fun start(): Unit = io { http.request("POST", "/api/v1/tunnel/start") }

    suspend fun stop(): Unit = io { http.request("POST", "/api/v1/tunnel/stop") }

    /** `PATCH /api/v1/paths` — переключить cordoned назначенного тебе пути. */
    suspend fun setPathCordoned(name: String, cordoned: Boolean): Unit =
        io {
            // The payload is a one-element array, for example name "a" with cordoned true gives
            // [{"name":"a","cordoned":true}].
            val body = JsonArray(
                listOf(
                    JsonObject(
                        mapOf(
                            "name" to JsonPrimitive(name),
                            "cordoned" to JsonPrimitive(cordoned),
                        ),
                    ),
                ),
            ).toString()
            http.request("PATCH", "/api/v1/paths", body)
        }

    /** `GET /api/v1/provision` → статус provisioning'а. */
    suspend fun provisionStatus(): ProvisionStatus = io { parseProvisionStatus(http.request("GET", "/api/v1/provision")) }

    /**
     * `POST /api/v1/provision` → ProvisionStatus при успехе.
     *
     * На 400 с непустым `{"error":"<code>"}` кидаем [ProvisionRejectedException]
     * с машинным кодом. Любая другая ошибка — как обычно [HttpStatusException].
     */
    suspend fun provision(payload: String): ProvisionStatus = io {
        val body = JsonObject(mapOf("payload" to JsonPrimitive(payload))).toString()
        try {
            parseProvisionStatus(http.request("POST", "/api/v1/provision", body))
        } catch (e: HttpStatusException) {
            if (e.code == 400) {
                // A 400 whose body is not JSON makes runCatching give null, so the code becomes
                // empty and the original exception is rethrown below.
                val code = runCatching { parseJsonObject(e.body) }.getOrNull()?.optString("error", "").orEmpty()
                if (code.isNotEmpty()) throw ProvisionRejectedException(code, e.body)
            }
            // Reached for any non-400 status or a 400 without an error code, keeping the caller's
            // HttpStatusException unchanged.
            throw e
        }
    }

    /** `DELETE /api/v1/provision` — удалить сохранённые provision-данные (выход). */
    suspend fun deprovision(): Unit = io { http.request("DELETE", "/api/v1/provision") }

    /** `POST /api/v1/telemetry/event` — телеметрия жизненного цикла. */
    suspend fun logEvent(sev: String, event: String, fieldsJson: String): Unit =
        io {
            val map = mutableMapOf<String, JsonElement>()
            map["sev"] = JsonPrimitive(sev)
            map["event"] = JsonPrimitive(event)
            // An empty fieldsJson omits the fields key entirely rather than sending an empty
            // object.
            if (fieldsJson.isNotEmpty()) map["fields"] = parseJsonObject(fieldsJson)
            val body = JsonObject(map).toString()
            http.request("POST", "/api/v1/telemetry/event", body)
        }

    /**
     * Missing keys take defaults of false, empty string or zero, so a reply of {} reads as an
     * unprovisioned status with zero spokes.
     */
    private fun parseProvisionStatus(body: String): ProvisionStatus {
        val o = parseJsonObject(body)
        return ProvisionStatus(
            provisioned = o.optBoolean("provisioned", false),
            id = o.optString("id", ""),
            sub = o.optString("sub", ""),
            exp = o.optLong("exp", 0L),
            spokeCount = o.optInt("spoke_count", 0),
            certNotAfter = o.optLong("cert_not_after", 0L),
        )
    }
}
