/*
 * Wraps a single string, mascota, for serialization, with the property name used as its serial
 * name.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioMascota(
    val mascota: String
)
