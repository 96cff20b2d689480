/*
 * Groups counts and totals into one immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoded input missing a key gets zero, CitasResumen(), or null
 * instead of failing.
 */
@Serializable
data class Metricas(
    val cobros: Int = 0,
    val ingresos: Double = 0.0,
    val ticket_promedio: Double = 0.0,
    val propinas_colab: Double = 0.0,
    val comision: Double = 0.0,
    val clientas_periodo: Int = 0,
    val clientas_historico: Int = 0,
    val clientas_activas: Int = 0,
    val clientas_asignadas: Int = 0,
    val privadas: Int = 0,
    val citas: CitasResumen = CitasResumen(),
    val asistencia_pct: Double? = null,
    val incidencias: ResumenInc? = null
)
