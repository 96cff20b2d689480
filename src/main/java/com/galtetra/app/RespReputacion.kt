package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Retorna la reputación consolidada y el detalle de calificaciones.
 */
@Serializable
data class RespReputacion(
    val reputacion: Reputacion,
    val calificaciones: List<Calificacion> = emptyList()
)
