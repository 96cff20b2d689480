/*
 * Decodes a reply body; absent keys fall back to ok true and gasto null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class RespCompraInsumos(val ok: Boolean = true, val gasto: GastoInsumos? = null)
