/*
 * Serializable wrapper that holds a list of Cita under the key citas.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class RespCitas(val citas: List<Cita>)
