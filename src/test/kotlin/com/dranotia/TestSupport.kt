package com.dranotia

import com.dranotia.desktop.DaemonTransport
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Base64
import java.util.Collections
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A daemon connection that answers every request with [response] and keeps what was sent. */
class FakeTransport(private val response: String) : DaemonTransport {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun connect() = object : DaemonTransport.Connection {
        private val sent = ByteArrayOutputStream()
        override val input = ByteArrayInputStream(response.toByteArray(Charsets.UTF_8))
        override val output: OutputStream = sent
        override fun close() {
            requests += sent.toString(Charsets.UTF_8)
        }
    }
}

/** Waits up to [ms] for [condition]. */
fun eventually(ms: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        Thread.sleep(20)
    }
}

/** Setup codes built from the certificate and key in the test resources (CN=dev-1, OU=alice). */
object SetupCodes {
    val certPem = resource("cert.pem")
    val keyPem = resource("key.pem")
    val now get() = System.currentTimeMillis() / 1000

    private fun resource(name: String) = SetupCodes::class.java.getResource("/$name")!!.readText()

    fun spoke(name: String = "eu", masque: String? = "eu.spoke.test:443", vless: String? = "eu.spoke.test:8443") =
        JsonObject(
            buildMap {
                put("name", JsonPrimitive(name))
                masque?.let { put("masque", JsonObject(mapOf("server" to JsonPrimitive(it)))) }
                vless?.let { put("vless", JsonObject(mapOf("server" to JsonPrimitive(it), "uuid" to JsonPrimitive("u-1")))) }
            },
        )

    /** The setup's JSON; v1 adds `v`, `cert` and `key`. */
    fun meta(
        id: String = "dev-1",
        sub: String = "alice",
        exp: Long = now + 86_400,
        spokes: List<JsonObject> = listOf(spoke()),
    ) = JsonObject(
        mapOf("id" to JsonPrimitive(id), "sub" to JsonPrimitive(sub), "exp" to JsonPrimitive(exp), "spokes" to JsonArray(spokes)),
    )

    fun v1(meta: JsonObject = meta(), key: String = keyPem): String {
        val json = JsonObject(meta + mapOf("v" to JsonPrimitive(1), "cert" to JsonPrimitive(certPem), "key" to JsonPrimitive(key)))
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toString().toByteArray()) } }
        return "lt-provision://v1/" + Base64.getUrlEncoder().encodeToString(gz.toByteArray())
    }

    /** A v2 blob: the format tag, then `[tag][u16 length][bytes]` records for cert, key and meta. */
    fun v2Blob(meta: JsonObject = meta(), formatTag: Int = 2): ByteArray {
        val out = ByteArrayOutputStream().apply { write(formatTag) }
        listOf(der(certPem), der(keyPem), meta.toString().toByteArray()).forEachIndexed { i, bytes ->
            out.write(i + 1)
            out.write(bytes.size shr 8)
            out.write(bytes.size and 0xFF)
            out.write(bytes)
        }
        return out.toByteArray()
    }

    fun v2(blob: ByteArray = v2Blob()) = "lt2:" + Base64.getUrlEncoder().encodeToString(blob)

    fun der(pem: String): ByteArray = Base64.getMimeDecoder().decode(pem.lines().filterNot { "-----" in it }.joinToString(""))
}
