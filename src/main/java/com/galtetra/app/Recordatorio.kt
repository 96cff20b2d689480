/*
 * Holds one serializable record; its first five properties are required, and the nine nullable
 * ones default to null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must appear in decoded input, or decoding fails.
 */
@Serializable
data class Recordatorio(
    val id: Int,
    val inicio: String,
    val fin: String,
    val estado: String,
    val colaborador: Ref,
    val clienta: Ref? = null,
    val servicio: Ref? = null,
    val recordatorio_enviado: String? = null,
    val respuesta_clienta: String? = null,
    val respuesta_nota: String? = null,
    val mensaje: String? = null,
    val whatsapp: String? = null,
    val liga: String? = null
)
