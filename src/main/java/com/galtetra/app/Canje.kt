package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; decoding fails unless both fields are present.
 */
@Serializable
private data class Canje(val codigo: String, val dispositivo: String)
