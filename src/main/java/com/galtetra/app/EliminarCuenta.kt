/*
 * Serializable pair of strings in which confirmar defaults to ELIMINAR when omitted.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class EliminarCuenta(
    val password  : String,
    val confirmar : String = "ELIMINAR"
)
