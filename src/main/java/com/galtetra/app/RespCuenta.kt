/*
 * Serializable account response; a missing salones_que_se_cierran field decodes as an empty list.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespCuenta(
    val email: String,
    val puede_eliminar: Boolean,
    val salones_que_se_cierran: List<Ref> = emptyList(),
)
