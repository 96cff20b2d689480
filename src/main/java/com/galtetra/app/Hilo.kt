/*
 * Serializable record whose ultimo and sin_leer default to null and 0, so input may omit them.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Hilo(
    val id: Int,
    val ref: RefHilo,
    val asunto: String,
    val con: Ref,
    val autor: Ref,
    val ultimo: Ultimo? = null,
    val sin_leer: Int = 0,
    val actualizado: String
)
