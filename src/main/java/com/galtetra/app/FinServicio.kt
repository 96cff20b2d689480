/*
 * Serializable record pairing a name with an integer count and a decimal total.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class FinServicio(val nombre: String, val cobros: Int, val total: Double)
