/*
 * Serializable ranking entry with id, nombre, ingresos, cobros and clientas_activas, where foto is
 * optional and defaults to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Rank(
    val id: Int,
    val nombre: String,
    val ingresos: Double,
    val cobros: Int,
    val clientas_activas: Int,
    val foto: String? = null,
)
