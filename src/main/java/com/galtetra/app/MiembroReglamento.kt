/*
 * Serializable member record whose photo and response default to null when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MiembroReglamento(
    val id: Int,
    val nombre: String,
    val foto: String? = null,
    val respuesta: RespuestaMiembro? = null,
)
