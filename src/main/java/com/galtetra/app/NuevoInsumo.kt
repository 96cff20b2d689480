/*
 * Holds a serializable supply entry whose unit, price and supplier id default to null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevoInsumo(
    val producto: String, val cantidad: Double,
    val unidad: String? = null, val precio: Double? = null,
    val id_proveedor: Int? = null
)
