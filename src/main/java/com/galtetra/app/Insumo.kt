/*
 * Holds one supply item as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Only id, producto and cantidad are required when decoding; a missing estado becomes "pendiente",
 * fuera_lista false, no_hallado 0, and every other field null.
 */
@Serializable
data class Insumo(
    val id: Int,
    val producto: String,
    val cantidad: Double,
    val unidad: String? = null,
    val precio: Double? = null,
    val estimado: Double? = null,
    val estado: String = "pendiente",
    val pagado: Double? = null,
    val comprado: String? = null,
    val anoto: String? = null,
    val id_proveedor: Int? = null,
    val fuera_lista: Boolean = false,
    val no_hallado: Int = 0,
    val ultimo_precio: Double? = null
)
