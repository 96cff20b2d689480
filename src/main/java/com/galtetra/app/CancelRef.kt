/*
 * Holds three required strings in one value that kotlinx.serialization can encode and decode.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CancelRef(
    val motivo: String,
    val parte: String,
    val estado: String
)
