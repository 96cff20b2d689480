package com.galtetra.app

import kotlinx.serialization.Serializable

/** Resumen financiero. */
@Serializable
data class Finanzas(
    val ingresos: Double,
    val cobros: Int,
    val propinas: Double,
    val comisiones: Double,
    val sueldos: Double,
    val gastos: Double,
    val utilidad: Double,
    val por_pagar_colaboradores: Double,
    val renta_por_cobrar: Double = 0.0,
    val colaboradores: List<FinColab> = emptyList(),
    val cobrado_directo: Double = 0.0,
    val por_cobrar_colaboradores: Double = 0.0,
    val cargos_colaboradoras: Double = 0.0,
    val ajustes: Double = 0.0,
    val insumos_estimados: Double = 0.0,
    val gastos_por_categoria: List<CatTotal> = emptyList(),
    val por_metodo: List<TotalMetodo> = emptyList()
)
