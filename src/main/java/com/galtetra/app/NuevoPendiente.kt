/*
 * Serializable new pending item; nota and id_clienta may be absent from input, defaulting to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class NuevoPendiente(
    val titulo: String,
    val cuando: String,
    val cadencia: String,
    val nota: String? = null,
    val id_clienta: Int? = null
)
