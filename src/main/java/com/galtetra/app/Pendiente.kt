/*
 * Serializable record for one pending item; nota and clienta may be left out of the input and then
 * decode as null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Pendiente(
    val id: Int,
    val titulo: String,
    val nota: String? = null,
    val cuando: String,
    val cadencia: String,
    val estado: String,
    val clienta: Ref? = null,
)
