/*
 * Groups two periods, several lists and a client summary into one serializable object.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses each property name as its key, so underscored names like por_metodo
 * must match the payload exactly.
 */
@Serializable
data class Inicio(
    val hoy: Periodo,
    val mes: Periodo,
    val por_metodo: List<TotalMetodo>,
    val semana: List<DiaSemana>,
    val clientas: ResumenClientas,
    val ultimos_cobros: List<Cobro>,
    val mejores_clientas: List<MejorClienta>,
    val cumpleanos: List<Cumple>
)
