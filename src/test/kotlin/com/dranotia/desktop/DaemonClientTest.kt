package com.dranotia.desktop

import com.dranotia.FakeTransport
import com.dranotia.SetupCodes
import com.dranotia.SetupCodes.meta
import com.dranotia.stubs.DaemonStandIn
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DaemonClientTest {
    private val daemon = DaemonStandIn().apply { start() }
    private val client = DaemonClient(TcpTransport("127.0.0.1", daemon.port))

    @After
    fun stopDaemon() = daemon.stop()

    @Test
    fun talksToTheDaemonOverTcp() = runBlocking {
        assertEquals(ProvisionStatus(false), client.provisionStatus())
        val refused = assertThrows(HttpStatusException::class.java) { runBlocking { client.start() } }
        assertEquals(409, refused.code)
        assertTrue(refused.body, refused.body.contains("Nothing is provisioned"))
        val rejected = assertThrows(ProvisionRejectedException::class.java) {
            runBlocking { client.provision(SetupCodes.v1(meta(exp = 1_000))) }
        }
        assertEquals("expired", rejected.code)

        val saved = client.provision(SetupCodes.v1())
        assertEquals(listOf("dev-1", "alice", 1), listOf(saved.id, saved.sub, saved.spokeCount))
        assertEquals(saved, client.provisionStatus())
        client.start()
        client.setPathCordoned("eu-masque", true)
        val (status, version) = client.status()
        assertEquals(DaemonStandIn.VERSION, version)
        assertEquals("eu-vless", status.activePath)
        val paths = client.paths()
        assertEquals(listOf("eu-masque" to true, "eu-vless" to false), paths.map { it.name to it.cordoned })
        assertTrue(paths[1].active)
    }

    private fun read(response: String) = DaemonHttp(FakeTransport(response)).request("GET", "/")

    @Test
    fun responseBodies() {
        assertEquals("hello world", read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6;x=1\r\n world\r\n0\r\n\r\n"))
        // Content-Length counts bytes: "é" is two of them, and what follows the body is not read.
        assertEquals("{\"a\":\"é\"}", read("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n{\"a\":\"é\"}junk"))
        assertEquals("to the end", read("HTTP/1.1 200 OK\r\n\r\nto the end"))
        assertThrows(IOException::class.java) { read("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc") }
        assertThrows(IOException::class.java) { read("garbage\r\n\r\n") }
        val error = assertThrows(HttpStatusException::class.java) { read("HTTP/1.1 503 Busy\r\n\r\n{\"error\":\"busy\"}") }
        assertEquals(503 to "{\"error\":\"busy\"}", error.code to error.body)
    }

    @Test
    fun requestBodyLengthIsInBytes() {
        val transport = FakeTransport("HTTP/1.1 200 OK\r\n\r\n")
        DaemonHttp(transport).request("POST", "/x", "é")
        val sent = transport.requests.single()
        assertTrue(sent, sent.startsWith("POST /x HTTP/1.1\r\n") && "Content-Length: 2\r\n" in sent && sent.endsWith("\r\n\r\né"))
    }
}
