package com.dranotia.provision

/** A spoke: a name with an optional masque block and an optional vless block. */
data class Spoke(
    val name: String,
    val masque: Masque?,
    val vless: Vless?,
)
