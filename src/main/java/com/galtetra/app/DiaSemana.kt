package com.galtetra.app

import kotlinx.serialization.Serializable

// Resumen de un día
@Serializable
data class DiaSemana(
    val dia:      String,
    val etiqueta: String,
    val total:    Double
)
