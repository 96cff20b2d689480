/*
 * Holds a single string, estado, as a kotlinx-serializable value with a generated serializer.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class CambioCita(
    val estado: String
)
