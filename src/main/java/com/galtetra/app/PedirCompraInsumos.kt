/*
 * Serializable wrapper around one list of CompraInsumo entries.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * compras has no default, so decoding fails when it is absent.
 */
@Serializable
data class PedirCompraInsumos(
    val compras: List<CompraInsumo>
)
