/*
 * Serializable counts and totals; every field has a default, so missing keys decode as zero or
 * null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class SemanaActual(
    val cobros: Int = 0,
    val total: Double = 0.0,
    val vs_pasada_pct: Int? = null,
    val pasada: Double = 0.0,
)
