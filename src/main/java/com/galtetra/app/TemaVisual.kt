package com.galtetra.app

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Un tema visual de la app: su clave, nombre y descripción, el `ColorScheme` claro y oscuro ya armados
 * y un `degradado` de colores para los acentos.
 */
class TemaVisual(
    val clave: String,
    val nombre: String,
    val descripcion: String,
    val claro: ColorScheme,
    val oscuro: ColorScheme,
    val degradado: List<androidx.compose.ui.graphics.Color>,
)
