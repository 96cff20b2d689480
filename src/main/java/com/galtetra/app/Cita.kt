/*
 * Models one appointment as serializable data, with start and end strings, a state string,
 * optional references and reminder reply fields; pendiente reports whether the state is agendada,
 * confirmada or en_curso.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input and then become null, and pendiente has no
 * backing field, so it is never serialized.
 */
@Serializable
data class Cita(
    val id: Int,
    val inicio: String,
    val fin: String,
    val estado: String,
    val nota: String? = null,
    val colaborador: Ref,
    val clienta: Ref? = null,
    val servicio: Ref? = null,
    val id_cobro: Int? = null,
    val agendo: Ref? = null,
    val creado: String? = null,
    // Recordatorio a la clienta y su réplica:
    val recordatorio_enviado: String? = null,
    val respuesta_clienta: String? = null,
    val respuesta_nota: String? = null,
) {
    /** Cita agendada, confirmada o en curso. */
    val pendiente get() = estado == "agendada" || estado == "confirmada" || estado == "en_curso"
}
