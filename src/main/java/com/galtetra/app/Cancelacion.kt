/*
 * Holds one cancellation record that kotlinx.serialization encodes and decodes, nesting pedida_por
 * and cobro.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Decoding needs every field without a default; detalle, respuesta and me_toca may be absent.
 */
@Serializable
data class Cancelacion(
    val id: Int,
    val id_cobro: Int,
    val motivo: String,
    val detalle: String? = null,
    val parte: String,
    val pedida_por: Ref,
    val estado: String,
    val respuesta: String? = null,
    val cobro: CobroRef,
    val me_toca: Boolean = false
)
