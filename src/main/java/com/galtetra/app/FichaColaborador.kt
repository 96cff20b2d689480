package com.galtetra.app

import kotlinx.serialization.Serializable

/** Read-only view of the current agreement + its numbers. */
@Serializable
data class FichaColaborador(
    val colaborador: Ref,
    val acuerdo: Acuerdo,
    val metricas: Metricas,
    val proximas_citas: List<Cita> = emptyList(),
    val propuesta: Propuesta? = null,
    val proximo: Acuerdo? = null,
    val reputacion: Reputacion? = null,
    val saldo: SaldoColab? = null
)
