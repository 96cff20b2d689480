/*
 * Serializable record with id, date stored as plain unvalidated text, category, concept and Double
 * amount.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class GastoNegocio(
    val id: Int,
    val fecha: String,
    val categoria: String,
    val concepto: String,
    val monto: Double
)
