/*
 * Serializable answer holding an acceptance flag, a comment that defaults to null, and a
 * respondido string.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MiRespuestaReglamento(
    val acepta: Boolean,
    val comentario: String? = null,
    val respondido: String
)
