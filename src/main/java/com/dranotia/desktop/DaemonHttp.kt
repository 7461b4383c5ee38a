package com.dranotia.desktop

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Минимальный HTTP/1.1-клиент к демону поверх [DaemonTransport].
 *
 * Тело ответа читается по Content-Length, chunked или до EOF. Каждый запрос —
 * новое соединение с `Connection: close`.
 */
class DaemonHttp(private val transport: DaemonTransport) {
    /**
     * Один запрос. [body] — тело (JSON) или null. Возвращает тело ответа
     * (возможно пустое). На не-2xx кидает [HttpStatusException] с кодом.
     */
    fun request(
        method: String,
        path: String,
        body: String? = null,
    ): String =
        transport.connect().use { conn ->
            val bodyBytes = body?.toByteArray(Charsets.UTF_8)
            val head =
                buildString {
                    append("$method $path HTTP/1.1\r\n")
                    append("Host: lesha-tunneld\r\n")
                    append("Connection: close\r\n")
                    if (bodyBytes != null) {
                        append("Content-Type: application/json\r\n")
                        append("Content-Length: ${bodyBytes.size}\r\n")
                    }
                    append("\r\n")
                }
            // Headers are written one byte per character, and the body is written separately in
            // UTF-8. Content-Length counts bytes, not chars: "é" adds 2.
            conn.output.write(head.toByteArray(Charsets.ISO_8859_1))
            if (bodyBytes != null) conn.output.write(bodyBytes)
            conn.output.flush()

            readResponse(conn.input)
        }

    private fun readResponse(input: InputStream): String {
        val statusLine = readLine(input) ?: throw IOException("empty response")
        // For "HTTP/1.1 404 Not Found", the token at index 1 is "404".
        val code = statusLine.split(" ").getOrNull(1)?.toIntOrNull()
            ?: throw IOException("bad status line: $statusLine")

        // Разбираем заголовки до пустой строки.
        var contentLength = -1
        var chunked = false
        while (true) {
            val line = readLine(input) ?: throw IOException("truncated headers")
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            if (idx > 0) {
                val name = line.substring(0, idx).trim().lowercase()
                val value = line.substring(idx + 1).trim()
                when (name) {
                    "content-length" -> contentLength = value.toIntOrNull() ?: -1
                    "transfer-encoding" -> chunked = value.contains("chunked", ignoreCase = true)
                }
            }
        }

        val bytes =
            when {
                // Chunked encoding takes precedence over Content-Length when both are present.
                chunked -> readChunked(input)
                contentLength >= 0 -> readN(input, contentLength)
                else -> input.readBytes()
            }
        val body = String(bytes, Charsets.UTF_8)
        // The body is read before the status check, so HttpStatusException carries the daemon's
        // error body.
        if (code !in 200..299) throw HttpStatusException(code, body)
        return body
    }

    /** Тело с Transfer-Encoding: chunked → склеиваем чанки до 0-го. */
    private fun readChunked(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val sizeLine = readLine(input) ?: throw IOException("truncated chunk size")
            // размер в hex, возможны ";ext" — обрезаем до ';'.
            val size = sizeLine.substringBefore(';').trim().toIntOrNull(16)
                ?: throw IOException("bad chunk size: $sizeLine")
            if (size == 0) {
                // Only one line is consumed after the 0 chunk; trailer headers are not parsed.
                readLine(input) // завершающий CRLF
                break
            }
            out.write(readN(input, size))
            readLine(input) // CRLF после данных чанка
        }
        return out.toByteArray()
    }

    /** Читает ровно [n] байт; на раннем EOF — IOException. */
    private fun readN(
        input: InputStream,
        n: Int,
    ): ByteArray {
        // When n is 0, an empty array is returned without reading.
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) throw IOException("truncated body ($off/$n)")
            off += r
        }
        return buf
    }

    /** Читает строку до `\n` (без `\r\n`). null на EOF в начале строки. */
    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // On EOF in the middle of a line, the partial line is returned without stripping "\r".
            if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
            if (b == '\n'.code) return out.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
            out.write(b)
        }
    }
}
