package com.dranotia.desktop

import java.io.IOException

/**
 * The daemon refused a setup code with a 400 `{"error":"<code>"}`. [code] is the machine code (a
 * ProvisionError name in lower case); [body] is the full response body.
 */
class ProvisionRejectedException(val code: String, val body: String) :
    IOException("provision rejected: $code")
