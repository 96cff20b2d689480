/*
 * Serializable lesson record in which only id, titulo and tipo are required; every other property
 * takes its default (false, null or 0) when absent.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class Leccion(
    val id: Int,
    val titulo: String,
    val tipo: String,
    val completada: Boolean = false,
    val de_tu_giro: Boolean? = null,
    val notas: String? = null,
    val video: VideoLeccion? = null,
    val texto: String? = null,
    val archivo: ArchivoLeccion? = null,
    val enlace: String? = null,
    val puntos: Int = 0
)
