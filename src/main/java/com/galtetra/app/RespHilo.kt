/*
 * Serializable bundle of a required Hilo with an optional Cita and Mensaje list, which default to
 * null and empty when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespHilo(
    val hilo: Hilo,
    val cita: Cita? = null,
    val mensajes: List<Mensaje> = emptyList()
)
