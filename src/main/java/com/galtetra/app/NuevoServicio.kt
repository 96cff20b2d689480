/*
 * Serializable record of nombre, precio and duracion_min; categoria, costo_insumos and modo_precio
 * take their defaults when missing from decoded input.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevoServicio(
    val nombre: String,
    val precio: Double,
    val duracion_min: Int,
    val categoria: String? = null,
    val costo_insumos: Double = 0.0,
    val modo_precio: String = "global",
)
