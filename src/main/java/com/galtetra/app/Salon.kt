package com.galtetra.app

import kotlinx.serialization.Serializable

/** Perfil del salón. */
@Serializable
data class Salon(
    val id: Int,
    val nombre: String,
    val giro: String,
    val logo: String? = null,
    val telefono: String? = null,
    val tema: String = "bravas-origins",
    val plan: String = "gratis",
    val mascota: String = "bravi",
)
