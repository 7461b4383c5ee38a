/*
 * Holds four string settings, referenced as an optional block by Vless.
 */
package com.dranotia.provision

data class Reality(
    val publicKey: String,
    val shortId: String,
    val serverName: String,
    val fingerprint: String,
)
