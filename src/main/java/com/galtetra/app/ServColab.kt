/*
 * Serializable record requiring id, nombre and precio_efectivo; precio and comision_pct default to
 * null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ServColab(
    val id: Int,
    val nombre: String,
    val precio: Double? = null,
    val precio_efectivo: Double,
    val comision_pct: Double? = null,
)
