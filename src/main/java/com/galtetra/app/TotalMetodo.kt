/*
 * Serializable value pairing a metodo string with its Double total.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class TotalMetodo(val metodo: String, val total: Double)
