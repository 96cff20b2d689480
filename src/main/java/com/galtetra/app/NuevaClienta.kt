/*
 * Serializable data holder in which only nombre is required; every other property defaults to null
 * or false.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, input that omits an optional key still decodes.
 */
@Serializable
data class NuevaClienta(
    val nombre: String,
    val telefono: String? = null,
    val email: String? = null,
    val cumpleanos: String? = null,
    val privada: Boolean = false,
    val id_colaborador: Int? = null
)
