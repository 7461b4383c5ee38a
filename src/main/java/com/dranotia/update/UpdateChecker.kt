package com.dranotia.update

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches and parses `update.json` with a plain [HttpURLConnection]. The manifest URL is injectable.
 */
class UpdateChecker(
    private val manifestUrl: String = MANIFEST_URL,
) {
    /** @return the manifest, or null when it can't be fetched or parsed (the caller stays silent). */
    fun fetch(): UpdateInfo? =
        try {
            val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            try {
                // Any status other than 200 yields null rather than an error.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    null
                } else {
                    // A body that fails to parse throws here and ends as null in the catch below.
                    val body = conn.inputStream.use { it.readBytes() }.decodeToString()
                    UpdateInfo.parse(body)
                }
            } finally {
                // Runs on both branches and when parsing throws.
                conn.disconnect()
            }
        } catch (ignored: Exception) {
            // Offline, a bad TLS chain, a malformed manifest — all mean "no update known". Stay silent.
            null
        }

    companion object {
        const val MANIFEST_URL = "https://updates.example/android/update.json"
        private const val TIMEOUT_MS = 8_000
    }
}
