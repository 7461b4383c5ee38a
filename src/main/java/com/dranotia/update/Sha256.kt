package com.dranotia.update

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/** Hex SHA-256 of a byte stream / file. Streams, so it never holds the APK in memory. */
object Sha256 {
    fun hex(stream: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase, zero-padded hex digits, so the 32-byte digest yields 64
        // characters; the byte 0x0A becomes "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The stream is closed even when reading it throws.
     */
    fun hex(file: File): String = FileInputStream(file).use { hex(it) }

    /** True when [file]'s hash matches [expectedHex] (case-insensitive). An empty expectation fails. */
    fun matches(file: File, expectedHex: String): Boolean =
        expectedHex.isNotEmpty() && hex(file).equals(expectedHex, ignoreCase = true)
}
