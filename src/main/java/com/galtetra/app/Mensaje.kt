/*
 * Serializable message record; leido defaults to null, so decoded input may omit it.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Mensaje(
    val id: Int,
    val texto: String,
    val mio: Boolean,
    val autor: Ref,
    val creado: String,
    val leido: String? = null,
)
