/*
 * Serializable wrapper that holds exactly one Cita under the key cita.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespCita(val cita: Cita)
