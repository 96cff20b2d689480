/*
 * Serializable holder of three counts, each defaulting to zero when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class PorResolver(
    val acuerdos: Int = 0,
    val cancelaciones: Int = 0,
    val reglamento: Int = 0
)
