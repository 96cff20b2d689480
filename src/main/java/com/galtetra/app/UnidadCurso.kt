/*
 * Serializable course unit with a numeric id, a title and its Leccion list, empty by default.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class UnidadCurso(
    val id: Int,
    val titulo: String,
    val lecciones: List<Leccion> = emptyList()
)
