/*
 * Serializable record of a name, visit count and total, plus two optional strings that default to
 * null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MiFicha(
    val nombre: String,
    val visitas: Int,
    val total: Double,
    val ultima_visita: String? = null,
    val cumpleanos: String? = null
)
