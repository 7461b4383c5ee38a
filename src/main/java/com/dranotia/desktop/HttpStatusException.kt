package com.dranotia.desktop

import java.io.IOException

/**
 * An HTTP error response. Carries the status code and the full body; the message holds only the
 * first 200 characters of the body.
 */
class HttpStatusException(val code: Int, val body: String) :
    IOException("HTTP $code: ${body.take(200)}")
