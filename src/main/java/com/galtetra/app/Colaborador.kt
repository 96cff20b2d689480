package com.galtetra.app

import kotlinx.serialization.Serializable

/** Persona del equipo, como la lista GET /colaboradores. */
@Serializable
data class Colaborador(
    val id: Int,
    val nombre: String,
    val foto: String? = null,
    val rol: String? = null,
    val email: String? = null,
)
