/*
 * Serializable record of one expense entry, with its amount held as a Double.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MiGasto(
    val id: Int,
    val fecha: String,
    val categoria: String,
    val concepto: String,
    val monto: Double
)
