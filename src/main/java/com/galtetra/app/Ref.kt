/*
 * Serializable id and nombre, with foto and telefono optional and null when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Ref(
    val id: Int,
    val nombre: String,
    val foto: String? = null,
    val telefono: String? = null
)
