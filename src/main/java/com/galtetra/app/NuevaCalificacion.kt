/*
 * Serializable rating body; comentario and anonimo may be left out.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevaCalificacion(
    val reservaId: Int,
    val estrellas: Int,
    val comentario: String? = null,
    val anonimo: Boolean = false,
)
