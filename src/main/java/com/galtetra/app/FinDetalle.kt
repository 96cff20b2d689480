package com.galtetra.app

import kotlinx.serialization.Serializable

/** Bloque de finanzas: cifras del periodo `actual` y del `anterior`, con el desglose
 *  `por_servicio` y `por_dia` (vacíos si no llegan) y `mis_gastos` opcional (null si no llega). */
@Serializable
data class FinDetalle(
    val actual: CifrasPeriodo,
    val anterior: CifrasPeriodo,
    val por_servicio: List<FinServicio> = emptyList(),
    val por_dia: List<FinDia> = emptyList(),
    val mis_gastos: Double? = null,
)
