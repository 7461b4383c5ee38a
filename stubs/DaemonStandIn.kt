// Stand-in for the local tunnel daemon (lesha-tunneld), which drives real network paths and can't be
// had here. It serves the daemon's HTTP API on a loopback TCP port so that the desktop client and its
// tests run: setup codes are checked with the project's own Provisioner, the provisioning and the
// paths' cordon flags are kept in memory, and RTT, jitter and byte counts are made up while running.
// It is test code (see pom.xml) and never packed into the app.
package com.dranotia.stubs

import com.dranotia.provision.ProvisionResult
import com.dranotia.provision.Provisioner
import com.dranotia.provision.Provisioning
import com.dranotia.util.LenientJson
import com.dranotia.util.jsonElementOf
import com.dranotia.util.optBoolean
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The daemon stand-in on 127.0.0.1:[port] (0 picks a free port; [port] then tells which). */
class DaemonStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    private var provisioning: Provisioning? = null
    private var certNotAfter = 0L
    private var running = false
    private var startedAtMs = 0L
    private val cordoned = HashMap<String, Boolean>()

    init {
        server.createContext("/api/v1/") { ex ->
            // The default executor is one thread, so the state above is only touched from it.
            val (code, body) = runCatching { handle(ex) }.getOrElse { 400 to error(it.toString()) }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange): Pair<Int, Any> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/v1/tunnel/status" -> 200 to status()
            "GET /api/v1/paths" -> 200 to JsonArray(paths())
            "POST /api/v1/tunnel/start" ->
                if (provisioning == null) {
                    409 to error("Nothing is provisioned yet")
                } else {
                    if (!running) startedAtMs = System.currentTimeMillis()
                    running = true
                    200 to JsonObject(emptyMap())
                }
            "POST /api/v1/tunnel/stop" -> {
                running = false
                200 to JsonObject(emptyMap())
            }
            "PATCH /api/v1/paths" -> {
                for (change in LenientJson.parseToJsonElement(body).jsonArray) {
                    cordoned[change.jsonObject.optString("name")] = change.jsonObject.optBoolean("cordoned")
                }
                200 to JsonArray(paths())
            }
            "GET /api/v1/provision" -> 200 to provisionStatus()
            "POST /api/v1/provision" -> provision(parseJsonObject(body).optString("payload"))
            "DELETE /api/v1/provision" -> {
                provisioning = null
                running = false
                cordoned.clear()
                200 to provisionStatus()
            }
            "POST /api/v1/telemetry/event" -> {
                val o = parseJsonObject(body)
                println("telemetry ${o.optString("sev")} ${o.optString("event")} ${o["fields"] ?: "{}"}")
                200 to JsonObject(emptyMap())
            }
            else -> 404 to error("no such endpoint")
        }
    }

    private fun provision(payload: String): Pair<Int, Any> =
        when (val r = Provisioner.parse(payload, System.currentTimeMillis() / 1000)) {
            is ProvisionResult.Failure -> 400 to error(r.error.name.lowercase())
            is ProvisionResult.Success -> {
                val cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(r.provisioning.certPem.toByteArray())) as X509Certificate
                provisioning = r.provisioning
                certNotAfter = cert.notAfter.time / 1000
                cordoned.clear()
                200 to provisionStatus()
            }
        }

    private fun provisionStatus(): JsonObject {
        val p = provisioning
        return json(
            "provisioned" to (p != null),
            "id" to p?.id.orEmpty(),
            "sub" to p?.sub.orEmpty(),
            "exp" to (p?.expEpoch ?: 0L),
            "spoke_count" to (p?.spokes?.size ?: 0),
            "cert_not_after" to if (p != null) certNotAfter else 0L,
        )
    }

    /** One path per protocol of each provisioned spoke, named `<spoke>-<protocol>`. */
    private fun pathNames(): List<Pair<String, String>> = provisioning?.spokes.orEmpty().flatMap { s ->
        listOfNotNull(s.masque?.let { s.name to "masque" }, s.vless?.let { s.name to "vless" })
    }

    /** The first path that is not cordoned carries the traffic. */
    private fun activePath(): String =
        if (running) pathNames().map { "${it.first}-${it.second}" }.firstOrNull { cordoned[it] != true }.orEmpty() else ""

    private fun paths(): List<JsonObject> {
        val upSeconds = if (running) (System.currentTimeMillis() - startedAtMs) / 1000 + 1 else 0
        val active = activePath()
        return pathNames().mapIndexed { i, (spoke, protocol) ->
            val name = "$spoke-$protocol"
            val isActive = name == active
            val flows = if (isActive) ACTIVE_FLOWS else 0
            json(
                "name" to name,
                "wan" to "wan0",
                "spoke" to spoke,
                "protocol" to protocol,
                "state" to if (running) "up" else "down",
                "cordoned" to (cordoned[name] == true),
                "rtt_ms" to 20.0 + 15 * i + Random.nextDouble(0.0, 10.0),
                "jitter_rtt_ms" to Random.nextDouble(0.5, 3.0),
                "fail_count" to 0,
                "priority" to i,
                "flows" to flows,
                "active" to isActive,
                "bytes_tx" to if (isActive) upSeconds * 48_000 else upSeconds * 300,
                "bytes_rx" to if (isActive) upSeconds * 350_000 else upSeconds * 300,
                "conns_by_class" to json("bulk" to if (isActive) 2 else 0, "realtime_media" to if (isActive) 1 else 0),
            )
        }
    }

    private fun status(): JsonObject {
        val active = activePath()
        return json(
            "running" to running,
            "flow_count" to if (active.isEmpty()) 0 else ACTIVE_FLOWS,
            "mode" to "auto",
            "active_path" to active,
            "version" to VERSION,
        )
    }

    private fun error(text: String) = json("error" to text)

    private fun json(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (k, v) -> k to jsonElementOf(v) })

    companion object {
        const val VERSION = "standin-1.0"

        /** Flows carried by the active path, the only one that carries any. */
        private const val ACTIVE_FLOWS = 3
    }
}

/** `DaemonStandIn PORT`: serves the stand-in on 127.0.0.1:PORT until killed. */
fun main(args: Array<String>) {
    val standIn = DaemonStandIn(args.firstOrNull()?.toInt() ?: 0)
    standIn.start()
    println("Daemon stand-in listening on 127.0.0.1:${standIn.port}")
}
