/*
 * Holds these sign-up values as an immutable object that kotlinx.serialization can encode and
 * decode.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the first five fields is missing, while the last five fall back to
 * their defaults.
 */
@Serializable
data class Registro(
    val nombre: String,
    val salon: String,
    val giros: List<String>,
    val email: String,
    val password: String,
    val telefono: String? = null,
    val atiende: Boolean = true,
    val acepto: Boolean = false,
    val canal: String = "app",
    val dispositivo: String = ""
)
