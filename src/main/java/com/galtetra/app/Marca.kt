package com.galtetra.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object Marca {
    val degradado: Brush
        /**
         * Getter rather than stored value: reads LocalTemaVisual on every access, so call it only
         * from composable code.
         */
        @Composable get() = Brush.horizontalGradient(LocalTemaVisual.current.degradado)

    // Texto que va sobre el rosa principal
    val sobreRosa = Color(0xFF2A0B1F)
    // Texto e iconos sobre botones de color, y acentos tenues sobre tarjetas
    val blanco = Color.White
    val crema = Color(0xFFB08968)

    // Escala de espaciado 8/16/24
    val espacioS = 8.dp
    val espacioM = 16.dp
    val espacioL = 24.dp

    // Esquinas consistentes
    val radio = 16.dp

    // Tamano del area para la mascota
    val mascotaAncho = 88.dp
    val mascotaAlto = 140.dp
}
