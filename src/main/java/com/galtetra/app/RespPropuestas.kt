package com.galtetra.app

import kotlinx.serialization.Serializable

/** Respuesta con la lista de propuestas. */
@Serializable
data class RespPropuestas(
    val propuestas: List<Propuesta>,
)
