/*
 * Serializable version record whose minima and descarga fall back to defaults when absent from
 * input.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class VersionApp(
    val ultima: UltimaVersion,
    val minima: Int = 0,
    val descarga: String = "https://descargas.example/descargar/"
)
