/*
 * Serializable purchase line; when unidad is missing from the input, it decodes as null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ExtraCompra(
    val producto: String,
    val cantidad: Double,
    val unidad: String? = null,
    val precio: Double
)
