/*
 * Carries a new incidencia's data for kotlinx.serialization; only tipo and fecha are required, and
 * every other field defaults to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevaIncidencia(
    val tipo: String,
    val fecha: String,
    val fecha_fin: String? = null,
    val minutos: Int? = null,
    val nota: String? = null,
    val id_usuario: Int? = null,
    val con_goce: Boolean? = null,
    val monto: Double? = null
)
