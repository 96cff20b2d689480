package com.galtetra.app

import kotlinx.serialization.Serializable

// Propuesta de acuerdo para un colaborador; nota y respuesta son opcionales.
@Serializable
data class Propuesta(
    val id: Int,
    val colaborador: Ref,
    val datos: Acuerdo,
    val desde: String,
    val nota: String? = null,
    val estado: String,
    val propuesta_por: Ref,
    val respuesta: String? = null,
)
