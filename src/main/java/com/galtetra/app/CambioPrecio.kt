/*
 * Serializable price change record; diferencia defaults to 0.0 and is never computed from antes
 * and ahora.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioPrecio(
    val producto: String,
    val antes: Double,
    val ahora: Double,
    val diferencia: Double = 0.0
)
