package com.dranotia.desktop

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * Connects to the daemon's named pipe and exposes it as the byte streams the wire protocol expects.
 * The pipe is opened as a read-write [RandomAccessFile] handle on `\\.\pipe\...`.
 *
 * A missing pipe (FileNotFoundException) is retried a few times before the last error is thrown.
 */
class NamedPipeTransport(private val path: String = PIPE_PATH) : DaemonTransport {

    override fun connect(): DaemonTransport.Connection {
        var lastErr: IOException? = null
        // Bounded retry with a linear backoff of 20..100ms while the pipe is not available.
        repeat(5) { attempt ->
            try {
                // Only a missing pipe is retried; any other IOException propagates on the first
                // attempt.
                return PipeConnection(RandomAccessFile(path, "rw"))
            } catch (e: FileNotFoundException) {
                lastErr = e
                // Waits 20, 40, 60, 80, then 100 ms, up to 300 ms in all, blocking the calling
                // thread.
                Thread.sleep(20L * (attempt + 1))
            }
        }
        // After five failed attempts lastErr always holds the last FileNotFoundException.
        throw lastErr ?: IOException("cannot open $path")
    }

    companion object {
        const val PIPE_PATH = """\\.\pipe\lesha-tunneld"""
    }

    /**
     * Both streams share one handle, so closing the connection ends reading and writing together.
     */
    private class PipeConnection(private val raf: RandomAccessFile) : DaemonTransport.Connection {
        override val input: InputStream = object : InputStream() {
            override fun read(): Int = raf.read()
            override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
        }
        override val output: OutputStream = object : OutputStream() {
            override fun write(b: Int) = raf.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = raf.write(b, off, len)
        }

        override fun close() = raf.close()
    }
}
