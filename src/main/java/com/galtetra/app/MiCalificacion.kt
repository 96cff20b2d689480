/*
 * Serializable rating with a star count, optional comment and reply; it counts as anonymous unless
 * anonima is set otherwise.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MiCalificacion(
    val estrellas: Int,
    val comentario: String? = null,
    val anonima: Boolean = true,
    val respuesta: String? = null
)
