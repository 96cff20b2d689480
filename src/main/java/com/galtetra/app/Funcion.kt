/*
 * Immutable record grouping a key, title, description and a Compose vector icon.
 */
package com.galtetra.app

import androidx.compose.ui.graphics.vector.ImageVector

data class Funcion(
    val clave: String,
    val titulo: String,
    val descripcion: String,
    val icono: ImageVector,
)
