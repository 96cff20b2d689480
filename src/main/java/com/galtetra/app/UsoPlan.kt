/*
 * Serializable pair of a used count and a limit; the class itself checks no relation between them.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class UsoPlan(
    val usadas: Int,
    val limite: Int
)
