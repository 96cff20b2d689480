/*
 * Describes one serializable incidencia record that links a tipo, an estado and dates to a nested
 * colaborador Ref.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, but id, tipo, fecha, estado and
 * colaborador must be present.
 */
@Serializable
data class Incidencia(
    val id: Int,
    val tipo: String,
    val fecha: String,
    val fecha_fin: String? = null,
    val dias: Int = 1,
    val minutos: Int? = null,
    val con_goce: Boolean? = null,
    val monto: Double = 0.0,
    val nota: String? = null,
    val estado: String,
    val respuesta: String? = null,
    val colaborador: Ref,
)
