/*
 * Immutable record of one entry's monetary figures, decoded and encoded through
 * kotlinx.serialization.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires id through saldo in the input; any field with a default may be
 * omitted and takes that default.
 */
@Serializable
data class FinColab(
    val id: Int,
    val nombre: String,
    val tipo: String,
    val ingresos: Double,
    val devengado: Double,
    val pagado: Double,
    val saldo: Double,
    val ajustes: Double = 0.0,
    val foto: String? = null,
    // Quién cobra los ingresos; por defecto "salon".
    val cobra: String = "salon",
    val cargo: Double = 0.0,
    val recibido: Double = 0.0,
)
