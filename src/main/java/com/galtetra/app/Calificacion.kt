package com.galtetra.app

import kotlinx.serialization.Serializable

/** Calificación de una clienta sobre un salón. */
@Serializable
data class Calificacion(
    val id: Int,
    val estrellas: Int,
    val comentario: String? = null,
    val clienta: String? = null,
    val salon: String,
    val aqui: Boolean = true,
    val respuesta: String? = null,  // respuesta a la reseña; null = sin responder.
    val creado: String
)
