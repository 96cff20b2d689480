/*
 * Holds one visit as a serializable value, with an optional collaborator reference and rating.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required; omitted ones take the defaults of null or false.
 */
@Serializable
data class Visita(
    val id: Int, val concepto: String, val monto: Double,
    val metodo: String, val fecha: String,
    val colaborador: Ref? = null,
    val calificable: Boolean = false,
    val calificacion: MiCalificacion? = null
)
