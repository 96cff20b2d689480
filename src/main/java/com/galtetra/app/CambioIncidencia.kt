/*
 * Has the same shape as CambioCita: a single serializable string field named estado.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioIncidencia(
    val estado: String
)
