package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Respuesta sobre un miembro.
 * @param acepta true = aceptar, false = rechazar.
 * @param comentario comentario opcional; se omite al serializar si es null.
 */
@Serializable
data class RespuestaMiembro(
    val acepta: Boolean,
    val comentario: String? = null,
)
