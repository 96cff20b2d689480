/*
 * Serializable record bundling a rule event's four text fields.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class EventoRegla(
    val regla: String,
    val titulo: String,
    val detalle: String,
    val creado: String
)
