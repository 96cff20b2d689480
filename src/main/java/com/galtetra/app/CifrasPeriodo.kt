/*
 * Serializable record with desde and hasta strings, an Int count and four Double amounts.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * When decoding, absent numeric keys fall back to zero, but desde and hasta must be present.
 */
@Serializable
data class CifrasPeriodo(
    val desde: String, val hasta: String,
    val cobros: Int = 0, val ingresos: Double = 0.0, val comisiones: Double = 0.0,
    val gastos: Double = 0.0, val ticket_promedio: Double = 0.0
)
