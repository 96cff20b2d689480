package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless both fields are present.
 */
@Serializable
data class Canje(val codigo: String, val dispositivo: String)
