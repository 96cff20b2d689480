/*
 * Serializable reputation summary; since both fields have defaults, missing keys decode to zero
 * and null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Reputacion(
    val total: Int = 0,
    val promedio: Double? = null,
)
