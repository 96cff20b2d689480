package com.galtetra.app

import kotlinx.serialization.Serializable

// Argumentos para crear una cita (todo opcional excepto uuid e inicio)
@Serializable
data class NuevaCita(
    val uuid: String,
    val inicio: String,
    val id_colaborador: Int? = null,
    val id_clienta: Int? = null,
    val id_servicio: Int? = null,
    val duracion_min: Int? = null,
    val nota: String? = null,
    val forzar: Boolean = false,
)
