/*
 * Serializable pair of a tipo string and an integer id, both required when decoded.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RefHilo(val tipo: String, val id: Int)
