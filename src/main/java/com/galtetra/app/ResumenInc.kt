/*
 * Serializable summary of counters and an ajustes amount; each field defaults to zero when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ResumenInc(
    val faltas: Int = 0,
    val retardos: Int = 0,
    val minutos_retardo: Int = 0,
    val dias_vacaciones: Int = 0,
    val dias_incapacidad: Int = 0,
    val ajustes: Double = 0.0,
)
