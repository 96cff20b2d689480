/*
 * Holds one purchase summary as a serializable record in which only id is required.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx serialization fills any absent field from its default value.
 */
@Serializable
data class ResumenCompra(
    val id: Int,
    val proveedor: String? = null,
    val planeado: Double = 0.0,
    val total: Double = 0.0,
    val fuera_lista: Double = 0.0,
    val por_precio: Double = 0.0,
    val cambios_precio: List<CambioPrecio> = emptyList(),
    val no_encontrados: List<String> = emptyList(),
    val comprados: Int = 0,
    val id_gasto: Int? = null,
)
