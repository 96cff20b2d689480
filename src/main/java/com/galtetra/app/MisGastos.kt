/*
 * Serializable expense summary for one period; its lists default to empty and its total to zero
 * when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class MisGastos(
    val periodo: PeriodoMis,
    val gastos: List<MiGasto> = emptyList(),
    val total: Double = 0.0,
    val por_categoria: List<CatTotal> = emptyList(),
    val categorias: List<String> = emptyList(),
)
