/*
 * Serializable payload with a required motivo and an optional detalle that defaults to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class PedirCancelacion(val motivo: String, val detalle: String? = null)
