package com.dranotia.provision

/** Provisioning data: client certificate, private key and the list of spokes. */
data class Provisioning(
    val version: Int,
    val id: String,
    val sub: String,
    val certPem: String,
    val keyPem: String,
    val spokes: List<Spoke>,
    val expEpoch: Long,
)
