package com.dranotia.desktop

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Транспорт к демону: соединение с демоном как двунаправленный поток байт.
 * Вынесено отдельно от HTTP ([DaemonHttp]).
 */
interface DaemonTransport {
    /**
     * DaemonHttp calls this once per request and closes the Connection with use after the response
     * is read.
     */
    @Throws(IOException::class)
    fun connect(): Connection

    interface Connection : Closeable {
        val input: InputStream
        val output: OutputStream
    }
}
