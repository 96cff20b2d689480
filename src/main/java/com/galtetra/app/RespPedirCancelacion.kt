/*
 * kotlinx.serialization model carrying one boolean, automatica.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespPedirCancelacion(
    val automatica: Boolean = false,
)
