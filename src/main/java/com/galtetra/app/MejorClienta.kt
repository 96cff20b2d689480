/*
 * Serializable record holding an id, a name, a visit count and a total.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class MejorClienta(
    val id: Int,
    val nombre: String,
    val visitas: Int,
    val total: Double,
)
