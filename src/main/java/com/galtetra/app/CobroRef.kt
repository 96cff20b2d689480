package com.galtetra.app

import kotlinx.serialization.Serializable

/** Elemento de la lista de cobros. */
@Serializable
data class CobroRef(
    val id: Int,
    val concepto: String,
    val monto: Double,
    val creado: String,
    val colaborador: Ref? = null,
)
