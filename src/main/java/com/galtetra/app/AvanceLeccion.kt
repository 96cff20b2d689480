package com.galtetra.app

import kotlinx.serialization.Serializable

// Progreso de una lección
@Serializable
data class AvanceLeccion(
    val completada: Boolean = false,
    val segundos: Int = 0
)
