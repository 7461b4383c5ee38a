/*
 * Vless entry for a Spoke; flow and Reality may both be null.
 */
package com.dranotia.provision

data class Vless(
    val server: String,
    val uuid: String,
    val flow: String?,
    val reality: Reality?,
)
