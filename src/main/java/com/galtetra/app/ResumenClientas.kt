/*
 * Serializable pair of integer counts, both required since neither has a default.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ResumenClientas(
    val total: Int,
    val nuevas_mes: Int
)
