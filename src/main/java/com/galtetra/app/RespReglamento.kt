package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Retorna el reglamento vigente, la respuesta previa del usuario (si existe),
 * el detalle del equipo y el historial de eventos.
 */
@Serializable
data class RespReglamento(
    val vigente: Reglamento? = null,
    val mi_respuesta: MiRespuestaReglamento? = null,
    val equipo: List<MiembroReglamento>? = null,
    val eventos: List<EventoRegla> = emptyList()
)
