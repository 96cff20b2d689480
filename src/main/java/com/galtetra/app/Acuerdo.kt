/*
 * Holds one set of terms as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Decoding fails when any of the first seven fields is missing; later fields take their defaults
 * when absent.
 */
@Serializable
data class Acuerdo(
    val tipo: String,
    val comision_pct: Double,
    val base_comision: String,
    val sueldo: Double,
    val renta: Double,
    val periodo: String,
    val propina_pct: Double,
    val cupo_privadas: Int = 0,
    val color: String? = null,
    val atiende: Boolean = true,
    val cobra: String = "salon",
    val cuota_cobro: Double = 0.0,
    val pct_salon: Double = 0.0,
    val modo_cargo: String = "suma",
    val insumos_salon: Boolean = false,
    val vigente_desde: String? = null
)
