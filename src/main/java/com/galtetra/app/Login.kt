/*
 * Serializable login request body; canal defaults to "app" unless the caller sets it.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Login(
    val email: String,
    val password: String,
    val canal: String = "app",
    val dispositivo: String,
)
