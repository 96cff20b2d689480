/*
 * Serializable summary record; fields other than id and titulo fall back to their defaults when
 * absent from input.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable data class CursoResumen(
    val id: Int, val titulo: String, val descripcion: String = "",
    val categoria: String = "", val lecciones: Int = 0, val hechas: Int = 0,
    val porcentaje: Int = 0, val constancia: Constancia? = null,
)
