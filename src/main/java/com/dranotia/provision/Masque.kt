package com.dranotia.provision

/**
 * The **MASQUE** connection settings of a setup code.
 *
 * @property server the MASQUE server to connect to.
 * @property obfsPassword the obfuscation password for that server.
 */
data class Masque(
    val server: String,
    val obfsPassword: String,
)
