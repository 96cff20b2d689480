/*
 * Serializable record of a new payment: collaborator id, concept and amount.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevoPago(
    val id_colaborador: Int,
    val concepto: String,
    val monto: Double
)
