package com.galtetra.app

import androidx.compose.runtime.Composable

@Composable
fun PantallaPerfil(estado: EstadoApp) {
    Titulo("PantallaPerfil")
}
