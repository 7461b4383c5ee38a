/*
 * Opens a TCP socket to the fixed host and port on each connect call and hands out its streams;
 * closing the connection closes the socket.
 */
package com.dranotia.desktop

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

class TcpTransport(private val host: String, private val port: Int) : DaemonTransport {
    override fun connect(): DaemonTransport.Connection {
        val sock = Socket()
        // Throws if the connection is not made within two seconds.
        sock.connect(InetSocketAddress(host, port), /*timeout=*/2000)
        return object : DaemonTransport.Connection {
            override val input: InputStream = sock.getInputStream()
            override val output: OutputStream = sock.getOutputStream()
            override fun close() {
                sock.close()
            }
        }
    }
}
