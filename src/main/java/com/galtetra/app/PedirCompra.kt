/*
 * Serializable request holding a required uuid, an optional supplier id and three lists.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Only uuid lacks a default, so input without the other fields decodes to null or empty lists.
 */
@Serializable
data class PedirCompra(
    val uuid: String,
    val id_proveedor: Int? = null,
    val encontrados: List<EncontradoCompra> = emptyList(),
    val no_encontrados: List<Int> = emptyList(),
    val extras: List<ExtraCompra> = emptyList()

)
