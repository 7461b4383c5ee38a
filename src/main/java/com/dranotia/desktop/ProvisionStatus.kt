package com.dranotia.desktop

/**
 * Status of the active provisioning. [provisioned] is false when there is none; the other fields
 * default to empty or zero.
 */
data class ProvisionStatus(
    val provisioned: Boolean,
    val id: String = "",
    val sub: String = "",
    val exp: Long = 0L,
    val spokeCount: Int = 0,
    val certNotAfter: Long = 0L,
)
