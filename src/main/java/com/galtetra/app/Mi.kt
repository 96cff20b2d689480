/*
 * Serializable record pairing a salon with optional client details, visits and upcoming
 * appointments, which default to empty lists when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Mi(
    val salon: Salon,
    val clienta: MiFicha? = null,
    val visitas: List<Visita> = emptyList(),
    val proximas_citas: List<MiCita> = emptyList()
)
