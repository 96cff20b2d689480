/*
 * Serializable value record holding an integer id, a Double amount and concept text.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class GastoInsumos(
    val id: Int,
    val monto: Double,
    val concepto: String
)
