/*
 * Serializable client counts, total and nuevas_mes, both defaulting to zero.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class ResumenClientas4(val total: Int = 0, val nuevas_mes: Int = 0)
