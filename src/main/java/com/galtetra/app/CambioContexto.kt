/*
 * Pairs a string modo with an integer id_salon for serialization, visible only inside this module.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
internal data class CambioContexto(
    val modo: String,
    val id_salon: Int
)
