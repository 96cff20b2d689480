package com.galtetra.app

import kotlinx.serialization.Serializable

// --- DTOs ---
@Serializable
data class NuevoCobro(
    val uuid: String, val concepto: String?, val monto: Double, val metodo: String,
    val id_clienta: Int? = null,
    val nota: String? = null,
    val propina: Double = 0.0,
    val id_servicio: Int? = null,
    val id_colaborador: Int? = null,
    val id_cita: Int? = null
)
