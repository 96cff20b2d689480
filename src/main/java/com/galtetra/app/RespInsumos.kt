/*
 * Carries a serialized supplies response in which only falta is required.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * If a field other than falta is absent, it decodes as an empty list, zero or false.
 */
@Serializable
data class RespInsumos(
    val falta: List<Insumo>,
    val comprados: List<Insumo> = emptyList(),
    val total_estimado: Double = 0.0,
    val sugerencias: List<SugerenciaInsumo> = emptyList(),
    val puede_comprar: Boolean = false,
    val proveedores: List<Proveedor> = emptyList()
)
