/*
 * Serialized login response in which the token may be absent and usuario is required.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespLogin(
    val token: String? = null,
    val usuario: Usuario
)
